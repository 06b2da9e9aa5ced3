/*
 * Turns raw ping output into a JSON array with four entries, one per probe. A reply gives an
 * object holding byte, time and TTL, and any other line gives a timeout string. Output of one line
 * or fewer gives an empty array.
 */
package com.upyun.info;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ping {

	/**
	 * PING 结果格式化
	 * 
	 * @param ping
	 * @return
	 * @throws Exception
	 */
	public static JSONArray infoFormat(String ping) throws Exception {
		double receiveByte = -1;
		double TTL = -1;
		double time = -1;

		String[] spAll = ping.split("\n");
		JSONArray item = new JSONArray();
		if (spAll.length > 1) {
			// Reads indexes 1 to 4 of the split output and skips the first line.
			for (int i = 1; i < 5; i++) {
				// A probe past the end of the output had no reply either.
				String[] sp1 = i < spAll.length ? spAll[i].split(" ") : new String[0];
				// A reply needs exactly eight space-separated words: word 0 is the byte count,
				// word 5 the ttl= value and word 6 the time= value. A number that fails to parse
				// keeps the previous reply's value, or -1 if there was none.
				if (sp1.length == 8) {

					String strReceiveByte = sp1[0];
					String strTtl = sp1[5].replace("ttl=", "");
					String strTime = sp1[6].replace("time=", "");
					try {
						receiveByte = Double.valueOf(strReceiveByte);
						TTL = Double.valueOf(strTtl);
						time = Double.valueOf(strTime);
					} catch (NumberFormatException e) {
						Log.e("PONG", e.getLocalizedMessage());
					}
					JSONObject single = new JSONObject();
					single.put("byte", receiveByte);
					single.put("time", time);
					single.put("TTL", TTL);
					item.put(single);
				} else {
					String single = "Request timeout for icmp_seq " + i;
					item.put(single);
				}

			}
		}
		return item;
	}
}
