/*
 * Frames a message as a 4-byte little-endian JSON length, the JSON text, then an optional raw
 * binary payload. In toBytes, the JSON is an object holding the concrete class name and the
 * subclass's own Gson JSON as a string. The binary fields are transient, so Gson skips them and
 * they travel only as the trailing payload. fromBytes reads the length and parses the JSON. If
 * there is no class name, it hands off to Msg2. Otherwise it loads the named Msg subclass,
 * rebuilds it with Gson and attaches any trailing bytes. The detail field is serialized, and after
 * parsing it comes back as a Gson map that getCustomObject can convert.
 */
package com.rentevio.net.msg;

import android.util.JsonWriter;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedHashTreeMap;
import com.google.gson.internal.LinkedTreeMap;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

/**
 * 消息
 *
 * 消息内容：
 * <pre>
 *     +--------+----------+---------+
 *     | 消息头  |  消息内容  |  数据   |
 *     +  4字节  |   变长    |  变长   |
 *     +--------+----------+---------+
 * </pre>
 */
@SuppressWarnings("all")
public abstract class Msg
{
	private static final String TAG = "Msg";

	/** 类名字段 */
	private static final String KEY_CLASS_NAME = "className";

	/** 消息字段 */
	private static final String KEY_MSG = "msgJson";

	/** 二进制数据缓冲区 */
	public transient byte[] data;
	/** 二进制数据偏移量 */
	public transient int dataOffset;
	/** 二进制数据长度 */
	public transient int dataLength;
	/** 临时对象 */
	public transient Object temp;
	/** 用户自定义对象 */
	private Object detail;

	public Msg()
	{
		// Starts with no payload: null buffer, offset and length zero.
		this(null);
	}

	public Msg(byte[] data)
	{
		setData(data);
	}

	/**
	 * 设置消息数据
	 * @param data  数据缓冲区，null表示清除
	 */
	public void setData(byte[] data)
	{
		if(data != null)
		{
			// Uses the whole array as the payload.
			setBuffer(data, 0, data.length);
		}
		else
		{
			setBuffer(null, 0, 0);
		}
	}

	/**
	 * 设置二进制数据
	 * @param data         二进制数据缓冲区
	 * @param dataOffset   有效数据偏移量
	 * @param dataLength   有效数据长度
	 */
	public void setBuffer(byte[] data, int dataOffset, int dataLength)
	{
		// The array is kept by reference, so later changes to it appear in what toBytes writes.
		this.data = data;
		this.dataOffset = dataOffset;
		this.dataLength = dataLength;
	}

	/**
	 * 转换成字节数组
	 */
	public byte[] toBytes()
	{
		OutputStreamWriter out = null;
		ByteArrayOutputStream bos = null;
		JsonWriter jw = null;

		try
		{
			bos = new ByteArrayOutputStream();
			out = new OutputStreamWriter(bos, "utf-8");
			jw = new JsonWriter(out);
			jw.beginObject();
			jw.name(KEY_CLASS_NAME).value(this.getClass().getName());
			// The subclass JSON is stored as a string value, not a nested object, so fromBytes
			// reads it back with getString.
			jw.name(KEY_MSG).value(new Gson().toJson(this));
			jw.endObject();
			jw.flush();

			byte[] msg = bos.toByteArray();
			// The header plus JSON plus payload: 30 bytes of JSON and 100 payload bytes give 134.
			byte[] allData = new byte[4 + msg.length + dataLength];
			ByteBuffer buffer = ByteBuffer.wrap(allData);
			// A JSON length of 30 is written as the bytes 1E 00 00 00.
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			// 写入消息头
			buffer.putInt(msg.length);
			// 写入消息内容
			buffer.put(msg);
			// 写入数据内容
			if(dataLength > 0)
			{
				// Copies only the range dataOffset to dataOffset + dataLength of the buffer.
				buffer.put(data, dataOffset, dataLength);
			}

			return allData;
		}
		catch(Exception e)
		{
			Log.e(TAG, "消息序列化出错");
			e.printStackTrace();
		}
		finally
		{
			// Runs on success and on failure, closing the writers in the reverse order of
			// creation.
			close(jw);
			close(out);
			close(bos);
		}

		// Reached only after a serialization exception.
		return null;
	}

	/**
	 * 从字节数组中解析消息
	 */
	public static Msg fromBytes(byte[] bytes, int offset, int length)
	{
		// Position starts at offset and the limit is offset + length, so position() below is an
		// absolute index into bytes.
		ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		// 读取消息
		int msgSize = buffer.getInt();
		// A zero or negative header means there is no JSON body, and the input is only logged.
		if(msgSize > 0)
		{
			try
			{
				String json = new String(bytes, buffer.position(), msgSize);
				JSONObject msg = new JSONObject(json);
				// Without className the JSON is in the Msg2 layout, which carries cmd, msg and
				// dataFlow at the top level.
				if(!msg.has(KEY_CLASS_NAME))
				{
					Msg2 msg2 = null;
					byte[] data = null;
					((Buffer)buffer).position(buffer.position() + msgSize);

					// 读取数据
					if(buffer.hasRemaining())
					{
						// Whatever lies between the end of the JSON and the limit is the payload,
						// copied into a fresh array.
						data = new byte[buffer.remaining()];
						buffer.get(data);
					}

					msg2 = Msg2.fromBytes(msg, data);
					return msg2;
				}
				else
				{
					String clsName = msg.getString(KEY_CLASS_NAME);
					// Only package-qualified names are loaded; other names are logged and give
					// null.
					if(clsName.contains("."))
					{
						// Loads without running static initialisers; the class must also be a Msg
						// subtype to be used.
						Class<?> loaded = Class.forName(clsName, false, Msg.class.getClassLoader());
						if(Msg.class.isAssignableFrom(loaded))
						{
							Class<Msg> cls = (Class<Msg>)loaded;
							// Gson creates the instance and fills its non-transient fields from
							// the embedded JSON string.
							Msg rspMsg = new Gson().fromJson(msg.getString(KEY_MSG), cls);

							((Buffer)buffer).position(buffer.position() + msgSize);
							if(buffer.hasRemaining())
							{
								byte[] arrData = new byte[buffer.remaining()];
								buffer.get(arrData);
								rspMsg.setData(arrData);
							}
							return rspMsg;
						}
						else
						{
							Log.w(TAG, "不支持的消息：" + clsName);
						}
					}
					else
					{
						Log.w(TAG, "不支持的消息：" + clsName);
					}
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, "消息反序列化出错");
				e.printStackTrace();
				return null;
			}
		}
		else
		{
			// When the range is valid the raw bytes are logged as text; otherwise only the sizes
			// are logged.
			if(offset >= 0 && length > 0 && (offset + length) <= bytes.length)
			{
				Log.e(TAG, new String(bytes, offset, length));
			}
			else
			{
				Log.e(TAG, String.format("capacity=%d, offset=%d, length=%d", bytes.length, offset, length));
			}
		}

		// Null for an unsupported class or a non-positive header.
		return null;
	}

	private static void close(Closeable closeable)
	{
		if(closeable != null)
		{
			try
			{
				closeable.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * 设置自定义属性
	 */
	public void setCustomObject(Object obj)
	{
		detail = obj;
	}

	/**
	 * 获取自定义属性
	 */
	public Object getCustomObject()
	{
		return detail;
	}

	public <T> T getCustomObject(Class<T> cls)
	{
		// After Gson parsing an Object field holds a Gson tree map, which is converted by a JSON
		// round trip; any other detail, including one set directly, gives null.
		if(detail != null && (detail instanceof LinkedTreeMap || detail instanceof LinkedHashTreeMap))
		{
			// Maps with non-string keys are written as arrays of key/value pairs so they survive
			// the round trip.
			Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
			String json = gson.toJson(detail);
			return gson.fromJson(json, cls);
		}

		return null;
	}

	/**
	 * Accepts generic types, such as a list of a given element type, that a Class cannot express.
	 */
	public <T> T getCustomObject(Type type)
	{
		if(detail != null && (detail instanceof LinkedTreeMap || detail instanceof LinkedHashTreeMap))
		{
			Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
			String json = gson.toJson(detail);
			return gson.fromJson(json, type);
		}

		return null;
	}
}
