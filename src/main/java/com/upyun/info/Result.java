package com.upyun.info;

import android.util.Log;

import com.upyun.detection.ArgsConfing;
import com.upyun.networktesttool.TracerouteContainer;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检测工具的结果集
 */
public class Result implements Serializable {

	private final static String TAG = "Result";
	private String testID;
	private String netType;// 网络类型,wifi还是2/3/4
	private String publicIP;
	private String clientIP;
	private String primaryDNS;
	private String reserveDNS;
	// DNS解析IP
	private List<String> DNS = new ArrayList<>();
	/**
	 * 所有IP形成的集合
	 */
	private volatile Set<String> allIP = new HashSet<String>();

	/**
	 * formatNslookup writes each key as dns and its list as ip_addresses.
	 */
	private HashMap<String, List<String>> nslookupData = new HashMap<String, List<String>>();

	/**
	 * 测速的下载文件
	 */
	private File file;

	// 百度下载速度
	private double baiduSpeed;
	// 淘宝下载速度
	private double taobaoSpeed;
	// 腾讯下载速度
	private double tencentSpeed;
	// 测速服务器下载IP和速度
	private double upYunDownloadSpeed;
	private String upYunDownloadIP;
	private String upYunUploadIP = "";
	private double upYunUploadSpeed;
	/**
	 * 记录所有下载测速的速度
	 */
	private List<Double> listDownLoadSpeed = new ArrayList<>();
	/**
	 * 记录所有上传测速的速度
	 */
	private List<Double> listUpLoadSpeed = new ArrayList<>();
	// 跟踪路由
	private JSONArray traceroute;
	/**
	 * formatResult2 sends this list's toString as the traceroute entry, not the traceroute
	 * JSONArray field.
	 */
	private ArrayList<TracerouteContainer> traces = new ArrayList<TracerouteContainer>();

	private List<String> headers = new ArrayList<String>();

	/**
	 * Keyed by the pinged IP; formatPing puts each value under ping, next to its ip.
	 */
	private Map<String, JSONArray> pingJsonMap = new HashMap<String, JSONArray>();
	private Map<String, JSONArray> tracerouteJsonMap = new HashMap<String, JSONArray>();

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * Only the two IP fields get defaults. testID, netType and the DNS servers stay null until
	 * set, and formatResult2 needs testID.
	 */
	public Result() {
		super();
		clientIP = "0.0.0.0";
		publicIP = "0.0.0.0";
	}

	public String getNetType() {
		return netType;
	}

	public void setNetType(String netType) {
		this.netType = netType;
	}

	public String getPublicIP() {
		return publicIP;
	}

	public void setPublicIP(String publicIP) {
		this.publicIP = publicIP;
	}

	public Set<String> getAllIP() {
		return allIP;
	}

	public void setAllIP(Set<String> allIP) {
		this.allIP = allIP;
	}

	/**
	 * 格式化ping之后的结果
	 */
	private String ping;
	/**
	 * 格式化ping之后获取到平均请求时间
	 */
	private String pingAvgTime;

	public List<String> getDNS() {
		return DNS;
	}

	public void setDNS(List<String> DNS) {
		this.DNS = DNS;
	}

	public Map<String, JSONArray> getPingJsonMap() {
		return pingJsonMap;
	}

	public void setPingJsonMap(Map<String, JSONArray> pingJsonMap) {
		this.pingJsonMap = pingJsonMap;
	}

	public Map<String, JSONArray> getTracerouteJsonMap() {
		return tracerouteJsonMap;
	}

	public void setTracerouteJsonMap(Map<String, JSONArray> tracerouteJsonMap) {
		this.tracerouteJsonMap = tracerouteJsonMap;
	}

	public String getTestID() {
		return testID;
	}

	public void setTestID(String testID) {
		this.testID = testID;
	}

	public String getClientIP() {
		return clientIP;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	public String getPrimaryDNS() {
		return primaryDNS;
	}

	public void setPrimaryDNS(String primaryDNS) {
		this.primaryDNS = primaryDNS;
	}

	public String getReserveDNS() {
		return reserveDNS;
	}

	public void setReserveDNS(String reserveDNS) {
		this.reserveDNS = reserveDNS;
	}

	public double getBaiduSpeed() {
		return baiduSpeed;
	}

	public void setBaiduSpeed(double baiduSpeed) {
		this.baiduSpeed = baiduSpeed;
	}

	public double getTaobaoSpeed() {
		return taobaoSpeed;
	}

	public void setTaobaoSpeed(double taobaoSpeed) {
		this.taobaoSpeed = taobaoSpeed;
	}

	public double getTencentSpeed() {
		return tencentSpeed;
	}

	public void setTencentSpeed(double tencentSpeed) {
		this.tencentSpeed = tencentSpeed;
	}

	public double getUpYunDownloadSpeed() {
		return upYunDownloadSpeed;
	}

	public void setUpYunDownloadSpeed(double upYunDownloadSpeed) {
		this.upYunDownloadSpeed = upYunDownloadSpeed;
	}

	public double getUpYunUploadSpeed() {
		return upYunUploadSpeed;
	}

	public void setUpYunUploadSpeed(double upYunUploadSpeed) {
		this.upYunUploadSpeed = upYunUploadSpeed;
	}

	public String getUpYunDownloadIP() {
		return upYunDownloadIP;
	}

	public void setUpYunDownloadIP(String upYunDownloadIP) {
		this.upYunDownloadIP = upYunDownloadIP;
	}

	public String getUpYunUploadIP() {
		return upYunUploadIP;
	}

	public void setUpYunUploadIP(String upYunUploadIP) {
		this.upYunUploadIP = upYunUploadIP;
	}

	public String getPing() {
		return ping;
	}

	public void setPing(String ping) {
		this.ping = ping;
	}

	public String getPingAvgTime() {
		return pingAvgTime;
	}

	public void setPingAvgTime(String pingAvgTime) {
		this.pingAvgTime = pingAvgTime;
	}

	public JSONArray getTraceroute() {
		return traceroute;
	}

	public void setTraceroute(JSONArray traceroute) {
		this.traceroute = traceroute;
	}

	public List<Double> getListUpLoadSpeed() {
		return listUpLoadSpeed;
	}

	public void setListUpLoadSpeed(List<Double> listUpLoadSpeed) {
		this.listUpLoadSpeed = listUpLoadSpeed;
	}

	public List<Double> getListDownLoadSpeed() {
		return listDownLoadSpeed;
	}

	public void setListDownLoadSpeed(List<Double> listDownLoadSpeed) {
		this.listDownLoadSpeed = listDownLoadSpeed;
	}

	public HashMap<String, List<String>> getNslookupData() {
		return nslookupData;
	}

	public void setNslookupData(HashMap<String, List<String>> nslookupData) {
		this.nslookupData = nslookupData;
	}

	/**
	 * 返回Map封装数据格式
	 * 
	 * @param argsConfing
	 * @return
	 */
	public Map<String, String> formatResult2(ArgsConfing argsConfing) {
		Map<String, String> data = new HashMap<>();
		// getTestID must not be null, or this throws NullPointerException. Dashes are removed, so
		// "ab-cd" becomes "abcd".
		data.put("id", getTestID().replace("-", ""));
		data.put("client_local_ip", getClientIP());
		data.put("client_public_ip", getPublicIP());
		data.put("dns", formatDNS());
		data.put("network", getNetType());
		data.put("speed_baidu", String.valueOf(getBaiduSpeed()));
		data.put("speed_taobao", String.valueOf(getTaobaoSpeed()));
		data.put("speed_tencent", String.valueOf(getTencentSpeed()));
		// String.valueOf with a null String uses the Object overload and returns the text "null",
		// so an unset download IP is sent as "null".
		data.put("download_ip", String.valueOf(getUpYunDownloadIP()));
		data.put("download_speed", String.valueOf(getUpYunDownloadSpeed()));
		data.put("ping", formatPing());
		// nslookup is added only when formatNslookup returns text.
		String nslookup = formatNslookup(argsConfing.getDownLoadURl());
		if (nslookup != null) {
			data.put("nslookup", nslookup);
		}
		data.put("upload_ip", String.valueOf(getUpYunUploadIP()));
		data.put("upload_speed", String.valueOf(getUpYunUploadSpeed()));
		if (argsConfing.isDoTraceroute()) {
			data.put("traceroute", getTraces().toString());
		}
		// 任务执行完毕后增加几个特殊的键值索引
		if (argsConfing.getExtensionField() != null) {
			data.put("state", argsConfing.getExtensionField());
		}
		// The callback and feedback keys appear only when ArgsConfing holds non-null values, and
		// those fields start unset.
		if (argsConfing.getCallBackUrl() != null) {
			data.put("callback", argsConfing.getCallBackUrl());
		}
		if (argsConfing.getUserEmail() != null) {
			data.put("feedback", argsConfing.getUserEmail());
		}
		return data;
	}

	// 返回DNS主备
	private String formatDNS() {
		// Null parts print as "null", so a primary server a with no backup gives "a,null".
		StringBuilder bud = new StringBuilder();
		bud.append(getPrimaryDNS()).append(",").append(getReserveDNS());
		Log.d(TAG, bud.toString());
		return bud.toString();
	}

	// 返回格式化后的ping
	private String formatPing() {
		// Stays * when pingJsonMap is empty; otherwise it becomes the text of a JSON array of {ip,
		// ping} objects.
		String result = "*";
		JSONArray resultArr = new JSONArray();
		if (!pingJsonMap.isEmpty()) {
			// Entries come out in HashMap iteration order, so the order of the IPs is not fixed.
			for (Iterator<Map.Entry<String, JSONArray>> iterator = pingJsonMap.entrySet().iterator(); iterator.hasNext();) {
				JSONObject item = new JSONObject();
				Map.Entry<String, JSONArray> entry = iterator.next();
				String ip = entry.getKey();
				JSONArray ping = entry.getValue();
				try {
					item.put("ip", ip);
					item.put("ping", ping);
					resultArr.put(item);
				} catch (JSONException e) {
					// A failed put drops only that IP and keeps the rest.
					Log.e(TAG, e.getMessage());
				}
			}
			Log.d(TAG, "ping=" + resultArr.toString());
			result = resultArr.toString();
		}
		return result;
	}

	private String formatNslookup(String url) {
		JSONObject root = new JSONObject();
		String result = null;
		// Returns null when there is no lookup data, and formatResult2 then leaves the nslookup
		// key out.
		if (!nslookupData.isEmpty()) {
			try {
				URL u = new URL(url);
				String host = u.getHost();
				root.put("domain_name", host);
				JSONArray result2 = new JSONArray();
				for (Iterator<Map.Entry<String, List<String>>> iterator = nslookupData.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<String, List<String>> entry = iterator.next();
					JSONObject value = new JSONObject();
					value.put("dns", entry.getKey());
					List<String> ip = entry.getValue();
					// An empty IP list leaves ip_addresses out of that server's object instead of
					// writing an empty array.
					if (!ip.isEmpty()) {
						JSONArray arrIP = new JSONArray();
						for (String tmp : ip) {
							arrIP.put(tmp);
						}
						value.put("ip_addresses", arrIP);
					}
					result2.put(value);
				}
				root.put("results", result2);
			} catch (Exception e) {
				e.printStackTrace();
				return result;
			}
			result = root.toString();
		}
		return result;
	}

	/**
	 * Returns the live list, so callers add hops to it directly; there is no setter.
	 */
	public ArrayList<TracerouteContainer> getTraces() {
		return traces;
	}

	/**
	 * Only stored; formatResult2 builds nslookup from nslookupData, not from this string.
	 */
	private String nsLookup;

	public String getNsLookup() {
		return nsLookup;
	}

	public void setNsLookup(String nsLookup) {
		this.nsLookup = nsLookup;
	}

	public List<String> getHeaders() {
		return headers;
	}

	/**
	 * Appends instead of replacing, so each call adds one more header to the list.
	 */
	public void setHeader(String header) {
		this.headers.add(header);
	}
}
