/*
 * Carries an array of image URLs, null until set.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

public class MsgMultiImage extends Msg
{
    public String[] urls;
}
