/*
 * Message carrying one FileInfo node, the root of a file tree.
 */
package com.rentevio.smartclass.fss;

import com.rentevio.net.msg.Msg2;

final class MsgList extends Msg2 {
    FileInfo files;
}
