package cn.zenvavan.test.util;

/**
 * Shared keys for stored test settings, plus the network target used by connectivity tests.
 */
public interface Constant {

	String KEY_TEST_WIFI_PWD = "test_item_wifi_pwd";
	String KEY_TEST_WIFI_NAME = "test_item_wifi_name";
	String KEY_TEST_FUNCTIONT_MAGNETIC_COUNT = "test_item_function_magnetic_count";
	String KEY_TEST_FUNCTIONT_NFC_COUNT = "test_item_function_nfc_count";
	// Each target can be pointed elsewhere with a system property, e.g. at a check server on this
	// machine.
	String baiduUrl = System.getProperty("check.server.url", "http://www.baidu.com/");
	int destPort = Integer.getInteger("check.server.port", 82);
	String addrStr = System.getProperty("check.server.addr", "203.0.113.8");

}
