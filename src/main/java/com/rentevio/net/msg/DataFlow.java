/*
 * Describes where a message's data should go: a source, one of four routing policies, and optional
 * arrays of receivers and receiver types. The policy is kept as its enum ordinal and turned back
 * into a Policy on read. Msg2 fills instances from a parsed "dataFlow" JSON object and reads them
 * through the getters.
 */
package com.rentevio.net.msg;

import java.util.Arrays;

/**
 * 数据传输流向
 */
public final class DataFlow
{
	public enum Policy
	{
		ToServer,//到服务器
		ToTarget,//到目标
		ToGroup, //到分组
		ToAll    //到全部
	}

	/** 数据来源 */
	private String source;

	/** 传输策略 */
	private int policy;

	/** 数据接收者 */
	private String[] dest;

	/** 目的对象类型 */
	private String[] types;

	/**
	 * Gives reflective builders such as Gson a way to create an empty instance before filling its
	 * fields.
	 */
	private DataFlow(){}

	public DataFlow(String source, Policy policy, String[] dest, String[] types)
	{
		this.source = source;
		// Only the ordinal is stored, so ToGroup becomes 2; reordering the enum constants would
		// change what stored or received numbers mean.
		this.policy = policy.ordinal();
		this.dest = dest;
		this.types = types;
	}

	public DataFlow(String source, Policy policy, String[] dest)
	{
		// Leaves types as null.
		this(source, policy, dest, null);
	}

	public void setSource(String source)
	{
		this.source = source;
	}

	/** 数据来源 */
	public String getSource()
	{
		return source;
	}

	/** 获取传输策略 */
	public Policy getPolicy()
	{
		// A policy number outside 0..3, for example from parsed JSON, makes this index throw.
		return Policy.values()[policy];
	}

	/** 返回目的地 */
	public String[] getDest()
	{
		return dest;
	}

	/** 目的地类型 */
	public String[] getTypes()
	{
		return types;
	}

	@Override
	public String toString()
	{
		return String.format("source=%s\npolicy=%s\ndest=%s", source, Policy.values()[policy], dest != null ? Arrays.asList(dest).toString(): "null");
	}

	public boolean equals(DataFlow msg)
	{
		// The policy is compared as a number, and the strings and arrays are compared null-aware
		// with element order mattering.
		return msg != null
			&& policy == msg.policy
			&& equals(source, msg.source)
			&& equals(types, msg.types)
			&& equals(dest, msg.dest);
	}

	/**
	 * Two nulls are equal, while one null or a length mismatch is not; {"a","b"} against {"b","a"}
	 * fails at index 0 and stops the loop.
	 */
	private static boolean equals(String[] s1, String[] s2)
	{
		if(s1 == null && s2 == null)
		{
			return true;
		}
		else if(s1 != null && s2 != null && s1.length == s2.length)
		{
			boolean is_equals = true;
			for(int i = 0; i < s1.length; i++)
			{
				if(!equals(s1[i], s2[i]))
				{
					is_equals = false;
					break;
				}
			}
			return is_equals;
		}

		return false;
	}

	private static boolean equals(String s1, String s2)
	{
		if(s1 == null && s2 == null)
		{
			return true;
		}
		else if(s1 != null && s2 != null)
		{
			return s1.equals(s2);
		}
		else
		{
			return false;
		}
	}
}
