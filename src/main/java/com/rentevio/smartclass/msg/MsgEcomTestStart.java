/*
 * Starts an e-commerce exam, carrying a url and an accompanying sendData string.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 电子商务考试开始
 */
public class MsgEcomTestStart extends Msg {
    public String url;
    public String sendData;
}
