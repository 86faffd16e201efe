/*
 * Review message: a praise or criticism category, the chosen option's name, index and signed
 * score, applied to each listed student id.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 点评
 */
public class MsgReview extends Msg {
    public static final int CATEGORY_PRAISE = 0;// 表扬
    public static final int CATEGORY_CRITICISM = 1;// 批评

    public int category;
    public String optionTag;// 点评动作名称
    public int optionIndex;// 点评动作下标
    public int optionScore;// 点评动作分数（表扬为正，批评为负）
    public String[] studentIds;// 点评的学生uniqueId
}
