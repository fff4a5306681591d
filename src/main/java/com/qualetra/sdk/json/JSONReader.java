/*
 * Reads a whole UTF-8 input stream into one string when constructed, then either hands that string
 * to Gson to build an object of a class the caller gives or returns it as is. Failures while
 * reading or closing are only logged, so the string holds whatever was read before the failure.
 */
package com.qualetra.sdk.json;

import com.qualetra.sdk.util.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;

public class JSONReader {

	private static final String LOGTAG = JSONReader.class.getSimpleName();

	private String jsonString;

	public JSONReader (InputStream inputStream) {
		Writer sw = new StringWriter();

		try
		{
			// readLine strips line terminators, so the lines are joined with no separator between
			// them.
			BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			String line = r.readLine();
			while (null != line) {
				sw.write(line);
				line = r.readLine();
		    }
		}
		catch (Exception e)
		{
			Logger.error(LOGTAG, "Unhandled exception while using JSONResourceReader", e);
		} finally
		{
			try
			{
				inputStream.close();
			}
			catch (Exception e)
			{
				Logger.error(LOGTAG, "Unhandled exception while using JSONResourceReader", e);
			}
		}

		jsonString = sw.toString();
	}

	public <T> T constructUsingGson(Class<T> cls)
	{
		// Use GSON to construct an object of type cls from a string containing JSON based on fields of T.
		Gson gson = new GsonBuilder().create();
		return gson.fromJson(jsonString, cls);
	}

	public String getJsonString() {
		return jsonString;
	}
}
