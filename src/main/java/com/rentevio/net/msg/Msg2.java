/*
 * Identifies version-2 messages by a command string that is registered against the subclass in a
 * static map. toBytes wraps the message with its command and DataFlow and frames them as Msg does,
 * but without className, which is how Msg.fromBytes routes them here. fromBytes finds the class
 * for the command, rebuilds the body with Gson, and attaches the payload and DataFlow. A command
 * must be registered before getCmd or fromBytes can resolve it; otherwise both give null.
 */
package com.rentevio.net.msg;

import android.util.Log;

import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 消息实现第2版
 */
public abstract class Msg2 extends Msg
{
	private static final String TAG = "Msg2";

	private static final String KEY_CMD = "cmd";
	private static final String KEY_MSG = "msg";
	private static final String KEY_DATA_FLOW = "dataFlow";
	private static final String EMPTY_OBJECT = "{}";

	/**
	 * Maps a command to a class name; a class registered under several commands is found by
	 * whichever entry getCmd reaches first.
	 */
	private static final HashMap<String, String> classMap = new HashMap<String, String>();

	/**
	 * Transient, so it is left out of the body JSON and travels at the top level through
	 * MsgWrapper.
	 */
	private transient DataFlow dataFlow;

	public static void register(String cmd, Class<? extends Msg2> cls)
	{
		// A second registration of the same command throws, while the first stays in place.
		if(classMap.containsKey(cmd))
		{
			throw new RuntimeException(String.format("重复注册消息[%s]", cmd));
		}

		classMap.put(cmd, cls.getName());

		Log.i(TAG, String.format("注册消息[%s->%s]", cmd, cls.getName()));
	}

	public final String getCmd()
	{
		final String clsName = this.getClass().getName();
		// Reverse lookup: a linear scan of every entry, comparing class names.
		for(Map.Entry<String, String> entry : classMap.entrySet())
		{
			if(entry.getValue().equals(clsName))
			{
				return entry.getKey();
			}
		}

		return null;
	}

	/** 获取数据传输流向对象 */
	public final DataFlow getDataFlow()
	{
		return dataFlow;
	}

	/** 设置数据传输流向对象 */
	public final void setDataFlow(DataFlow dataFlow)
	{
		this.dataFlow = dataFlow;
	}

	@Override
	public byte[] toBytes()
	{
		try
		{
			// Gives JSON with top-level "cmd", "msg" and "dataFlow" keys, named after MsgWrapper's
			// fields.
			String j = new Gson().toJson(new MsgWrapper(this));

			byte[] msg = j.getBytes();
			byte[] allData = new byte[4 + msg.length + dataLength];
			ByteBuffer buffer = ByteBuffer.wrap(allData);
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			// 写入消息头
			buffer.putInt(msg.length);
			// 写入消息内容
			buffer.put(msg);
			// 写入数据内容
			if(dataLength > 0)
			{
				buffer.put(data, dataOffset, dataLength);
			}

			return allData;
		}
		catch(Exception e)
		{
			Log.e(TAG, "消息序列化出错");
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 从字节数组中解析消息
	 */
	public static Msg2 fromBytes(JSONObject msg, byte[] data)
	{
		try
		{
			String cmd = msg.getString(KEY_CMD);
			String clsName = classMap.get(cmd);
			if(clsName != null)
			{
				// An absent or null "msg" yields "{}", so the instance keeps its field defaults.
				String msgJson = EMPTY_OBJECT;
				if(!msg.isNull(KEY_MSG))
				{
					// For this command the whole top-level object, not just "msg", is mapped onto
					// the class's fields.
					if(cmd.equals("client-list"))
					{
						msgJson = msg.toString();
					}
					else
					{
						msgJson = msg.getJSONObject(KEY_MSG).toString();
					}
				}
				Msg2 msg2 = (Msg2) new Gson().fromJson(msgJson, Class.forName(clsName));
				msg2.setData(data);
				// The DataFlow policy arrives as its integer ordinal.
				if(!msg.isNull(KEY_DATA_FLOW))
				{
					String dataFlowJson = msg.getJSONObject(KEY_DATA_FLOW).toString();
					DataFlow dataFlow = new Gson().fromJson(dataFlowJson, DataFlow.class);
					msg2.setDataFlow(dataFlow);
				}
				return msg2;
			}
		}
		catch(Exception e)
		{
			// Any parse failure logs the whole JSON and falls through to null, as an unregistered
			// command does.
			e.printStackTrace();
			Log.e(TAG, msg.toString());
		}

		return null;
	}
}
