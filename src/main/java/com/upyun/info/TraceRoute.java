/*
 * Turns raw traceroute text output into JSON. infoFormatT reads the header line for the target IP,
 * hop limit and packet size, then parses each later line into one array of probe results per hop,
 * and wraps everything in a one-object array. infoFormat instead flattens every later line into a
 * single list of ip/time objects. Both parse hop lines only when the output has more than three
 * lines, and both print their result to standard output when they do.
 */
package com.upyun.info;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TraceRoute {
	
	/**
	 * Plain bean fields with accessors; the static parsers below neither read nor set them.
	 */
	private String ip;
	private String time;
	

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}


	/**
	 * Returns the first run of digits in str, or "0" when there is none; for example " 30 hops
	 * max" gives "30".
	 */
	private static String getMsgFromTraceroute(String str) {
		Pattern pat = Pattern.compile("([0-9]+)");
		Matcher mat = pat.matcher(str);
		return mat.find() ? mat.group() : "0";
	}

	public static JSONArray infoFormatT(String trace) throws Exception {
		double time = -1;
		JSONArray resultArrAll = new JSONArray();
		JSONObject result = new JSONObject();
		JSONArray resultArr = new JSONArray();
		String [] spAll = trace.split("\n");
		//解析日志对象
		Pattern findTime = Pattern.compile("([0-9]+\\.[0-9]+ms)");
		Pattern findIP=Pattern.compile("([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)");
		
		// The target IP is the first dotted quad in the header line; when none is found, no "ip"
		// key is set on the success path.
		Matcher patternip=findIP.matcher(spAll[0]);
		if(patternip.find()){
			String ip=patternip.group();
			result.put("ip", ip);
		}
		//解析 max_ttl
		if (trace.contains("hops") && trace.contains("packets")) {
			String hops_pack = spAll[0];
			if (hops_pack.length() > 0) {
				String[] arrHops = hops_pack.split(",");
				String bytes = getMsgFromTraceroute(arrHops[arrHops.length - 1]);
				String hops = getMsgFromTraceroute(arrHops[arrHops.length - 2]);
				result.put("max_ttl", hops);
				result.put("packet_size", bytes);
			}
		}
		if(spAll.length>3){
			for (int i = 1; i < spAll.length; i++) {
				JSONArray arr =new JSONArray();
				String sp=spAll[i];
				
				
				//解析节点数据
				if (sp.contains("* * *")) {
					JSONArray jsonObj = new JSONArray();
					jsonObj.put("*");
					jsonObj.put("*");
					jsonObj.put("*");
					resultArr.put(jsonObj);
				}
				else
				{
					// Joining " ms" to the number lets findTime match values such as "12.345ms".
					sp=sp.replaceAll(" ms", "ms");
					arr=new JSONArray();
					String ipold=null;
					while(sp.length()>0){
						
						String tmp;
						// Only the first six characters are checked for "*", so a star counts only
						// near the front of what remains; the length guard keeps substring from
						// throwing on short remainders.
						if (sp.length()<6) {
							tmp=sp;
						}
						else
						{
							tmp=sp.substring(0, 6);
						}
						if(tmp.contains("*")){
							JSONArray jsonObj = new JSONArray();
							jsonObj.put("*");
							jsonObj.put("*");
							jsonObj.put("*");
							arr.put(jsonObj);
							// Skips past that star so the next pass looks at the following probe.
							sp=sp.substring(sp.indexOf("*")+1, sp.length());
						}
						else{
						Matcher patternTime = findTime.matcher(sp);
						patternip=findIP.matcher(sp);	
						int end=0;
						// A found IP starts a new probe entry and is remembered in ipold, so later
						// times on the same line that lack their own IP are attributed to it.
						if(patternip.find()){
							String ip=patternip.group();
							JSONObject jsonObj = new JSONObject();
							jsonObj.put("ip", ip);
							ipold=ip;
							if(patternTime.find()){
								String strTime = patternTime.group().replace("ms", "");
								 time = Double.valueOf(strTime);
								 jsonObj.put("time", time);
								 end=patternTime.end();
							}
							arr.put(jsonObj);
						}
						else if(patternTime.find())
						{
							// A time with no IP left on the line belongs to the last IP seen;
							// ipold is null if no IP has appeared yet on this line.
							time = Double.valueOf(patternTime.group().replace("ms", ""));
							JSONObject jsonObj = new JSONObject();
							jsonObj.put("ip", ipold);
							jsonObj.put("time", time);
							arr.put(jsonObj);
							end=patternTime.end();
						}
						//剩余内容无法解析时结束
						if(end==0){
							// This also ends the line after an IP that has no time following it;
							// that entry has already been added without a "time" key.
							break;
						}
						sp=sp.substring(end);
						}
						}
					resultArr.put(arr);
				}			
			}
			result.put("traceroute", resultArr);
			resultArrAll.put(result);
			System.out.println("traceroute结果:" + resultArrAll.toString());
		}
		else{
			JSONArray jsonObj = new JSONArray();
			jsonObj.put("*");
			jsonObj.put("*");
			jsonObj.put("*");
			resultArr.put(jsonObj);
			try {
				result.put("traceroute", resultArr);
				result.put("ip", "0.0.0.0");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			resultArrAll.put(result);
		}
		return resultArrAll;
	}
	
	/**
	 * Flat variant: for each line after the header it emits one {ip, time} object per IP found, or
	 * one {"ip":"*","time":"*"} object when the line has no IP; header values are ignored.
	 */
	public static JSONArray infoFormat(String trace) throws JSONException {
		double time = -1;
		JSONArray arr = new JSONArray();
			String [] spAll = trace.split("\n");
			if(spAll.length>3){
				for (int i = 1; i < spAll.length; i++) {
					String sp=spAll[i];
					sp=sp.replaceAll(" ms", "ms");
					//解析日志对象
					Pattern findTime = Pattern.compile("([0-9]+\\.[0-9]+ms)");
					Pattern findIP=Pattern.compile("([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)");
					//解析节点数据
					boolean first=true;
					while(true){
						
						Matcher patternTime = findTime.matcher(sp);
						Matcher patternip=findIP.matcher(sp);	
						int end=0;
						if(patternip.find()){
							first=false;
							String ip=patternip.group();
							JSONObject jsonObj = new JSONObject();
							jsonObj.put("ip", ip);
							if(patternTime.find()){
								String strTime = patternTime.group().replace("ms", "");
								 time = Double.valueOf(strTime);
								 jsonObj.put("time", time);
								 end=patternTime.end();
							}
							arr.put(jsonObj);
						}
						else{break;}
						//剩余内容无法解析时结束
						if(end==0){break;}
							sp=sp.substring(end);
						}
					if(first){
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("ip", "*");
						jsonObj.put("time", "*");
						arr.put(jsonObj);
						}
					}
				// With three or fewer lines nothing is printed and an empty array is returned.
				System.out.println("traceroute结果:" + arr.toString());
				}
		return arr;
	}
}
