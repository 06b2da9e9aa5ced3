package com.upyun.detection;

import java.util.regex.Pattern;

/**
 * 验证IPv4地址格式
 */
public class IPAddressValidator {

	private static final String OCTET = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";
	private static final Pattern IPV4 = Pattern.compile(OCTET + "(\\." + OCTET + "){3}");

	/**
	 * True only for a dotted IPv4 address such as 192.168.1.1; null gives false.
	 */
	public boolean validate(String ip) {
		return ip != null && IPV4.matcher(ip).matches();
	}
}
