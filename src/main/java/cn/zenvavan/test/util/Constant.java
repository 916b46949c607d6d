package cn.zenvavan.test.util;

/**
 * Shared keys for stored test settings, plus the network target used by connectivity tests.
 */
public interface Constant {

	String KEY_TEST_WIFI_PWD = "test_item_wifi_pwd";
	String KEY_TEST_WIFI_NAME = "test_item_wifi_name";
	String KEY_TEST_FUNCTIONT_MAGNETIC_COUNT = "test_item_function_magnetic_count";
	String KEY_TEST_FUNCTIONT_NFC_COUNT = "test_item_function_nfc_count";
	String baiduUrl = "http://www.baidu.com/";
	int destPort = 82;
	String addrStr = "203.0.113.8";

}
