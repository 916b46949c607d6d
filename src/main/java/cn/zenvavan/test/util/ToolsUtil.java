/*
 * Static helpers for a device test app: Android network-state checks, a seeded rolling byte hash,
 * a background reachability probe that reports through a callback, and seeding of the test-item
 * list. ckeck2Server uses checkIsWifiConnected to choose between an HTTP probe and a framed TCP
 * echo whose frame carries getHash of its payload. initTestItem rebuilds the shared static
 * dataList with testSize entries and passes it to TestItemDao.
 */
package cn.zenvavan.test.util;

import telrinix.factory.test.R;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcelable;

import cn.shellinfo.wall.remote.LEDataOutputStream;
import cn.zenvavan.test.comp.CheckNetwortCallback;
import cn.zenvavan.test.db.TestItemDao;
import cn.zenvavan.test.vo.TestItemBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ToolsUtil {
	/**
	 * Number of test items initTestItem builds; each index from 0 to 18 has its own case there.
	 */
	public static final  int testSize=19;
	/**
	 * Fixed header bytes that open every echo frame ckeck2Server sends.
	 */
	public static final byte[] DATA_H = new byte[] { 0x57, 0x45, 0x49,
			0x50, 0x41, 0x53, 0x53, 0x51 };
	/**
	 * Frame type byte written right after DATA_H in the echo frame.
	 */
	public static final  byte TYPE_echo = 100;
	/**
	 * Shared across calls; initTestItem clears it before refilling, so repeated calls do not pile
	 * up duplicates.
	 */
	private static ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
	  
	/**
	 * True only when an active network is available and the mobile or Wi-Fi network is connected
	 * or connecting; an available network of another type with neither of those gives false.
	 */
	public static boolean checkNetworkState(Activity act) { 
		boolean flag = false; 
		//得到网络连接信息 
		ConnectivityManager manager = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE); 
		//去进行判断网络是否连接 
		if (manager.getActiveNetworkInfo() != null) { 
			flag = manager.getActiveNetworkInfo().isAvailable(); 
		} 
		// With no active or available network the flag stays false and the type checks are
		// skipped.
		if (!flag) { 

		} else { 
			// Without a mobile radio there is no mobile network info; it counts as not connected.
			NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo.State gprs = mobile == null ? null : mobile.getState();
			NetworkInfo.State wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			//判断3G网 
			boolean is3g = gprs == NetworkInfo.State.CONNECTED || 
					gprs == NetworkInfo.State.CONNECTING; 
			//判断wifi 
			boolean isWifi = wifi == NetworkInfo.State.CONNECTED || 
					wifi == NetworkInfo.State.CONNECTING; 
			// Either link counts, and the connecting state counts as up.
			if (!is3g && !isWifi) { 
				flag = false; 

			} else { 
				flag = true;
			} 
		} 
		return flag; 
	} 

	/**
	 * 检查WIFI是否可用
	 * @param act
	 * @return
	 */
	public static boolean checkIsWifiConnected(Activity act) { 
		// Same steps as checkNetworkState, but only the Wi-Fi state decides the result.
		boolean flag = false; 
		//得到网络连接信息 
		ConnectivityManager manager = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE); 
		//去进行判断网络是否连接 
		if (manager.getActiveNetworkInfo() != null) { 
			flag = manager.getActiveNetworkInfo().isAvailable(); 
		} 
		if (!flag) { 

		} else { 
			//判断wifi 
			NetworkInfo.State wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			boolean isWifi = wifi == NetworkInfo.State.CONNECTED || 
					wifi == NetworkInfo.State.CONNECTING; 
			if (!isWifi) { 
				flag = false; 

			} else { 
				flag = true;
			} 
		} 
		return flag; 
	} 


	/**
	 * Starts from a fixed seed and for each byte multiplies by 1313131 and adds the byte, letting
	 * int overflow wrap; an empty array returns the seed 122356567.
	 */
	public static int getHash(byte[] ss){
		int pre = 122356567;
		for(int i=0;i<ss.length;i++){
			pre *= 1313131;
			// Masking makes a byte such as -1 add 255 rather than -1.
			pre += ss[i]&0xff;
		}
		return pre;
	}


	/**
	 * Runs the check on a new thread and calls callback.checkCallBack on that thread, not on the
	 * UI thread, so the callback must post any UI work itself.
	 */
	public static void ckeck2Server(final CheckNetwortCallback callback,final Activity act){
		Thread checkTd = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean flag = false;
				// With Wi-Fi the check is an HTTP GET; otherwise it is the TCP echo below.
				if(checkIsWifiConnected(act)){//判断是否有wifi
					HttpGet httpRequest=new HttpGet(Constant.baiduUrl);
					HttpClient httpclient=new DefaultHttpClient();
					try{
						HttpResponse httpResponse=httpclient.execute(httpRequest);
						// A status other than 200, or any exception, leaves flag false.
						if(httpResponse.getStatusLine().getStatusCode()==200){
							HttpEntity httpEntity=httpResponse.getEntity();
							InputStream inputStream= httpEntity.getContent();
							BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
							String result="";
							String line="";
							// Lines are joined without their line breaks; only the presence of the
							// marker text matters.
							while((line=bufferedReader.readLine())!=null){
								result+=line;
							}
							bufferedReader.close();
							// A 200 reply whose body carries the deny marker still counts as a
							// failure.
							if(result!=null && result.contains("WARN!!! YOUR REQ IS DENY!!!")){
								flag = false;
							}else{
								flag = true;
							}
						}
					}
					catch(ClientProtocolException e){
						e.printStackTrace();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					finally {
						httpclient.getConnectionManager().shutdown();
					}
				}else{//没有wifi
					String payload = "serviceCheck";
					LEDataOutputStream leos=new LEDataOutputStream();
					leos.writeString(payload);
					// The encoded payload is built first so its length and hash can go in the
					// frame before it.
					byte[] retBytes = leos.toByteArray();
					int len = retBytes.length;
					int hash=getHash(retBytes);
					leos=new LEDataOutputStream();
					// Frame layout in write order: header, type byte, random int, payload hash,
					// payload length, payload.
					leos.write(DATA_H);
					leos.writeByte(TYPE_echo);//类型
					leos.writeInt((int) (Math.random()*10000000));//随机数
					leos.writeInt(hash);//Hash值
					leos.writeInt(len);
					leos.write(retBytes);//内容
					byte[] bytesSend=leos.toByteArray();
					Socket socket = null;
					try {
						// Any exception from connect, write or read sets flag false in the catch
						// below.
						socket = new Socket(Constant.addrStr, Constant.destPort);
						OutputStream os = socket.getOutputStream();
						os.write(bytesSend);
						os.flush();
						// Set after the write, so the 10 s limit bounds the wait for the reply.
						socket.setSoTimeout(10*1000);
						InputStream is = socket.getInputStream();
						byte[] temp = new byte[1000];
						// A single read of at most 1000 bytes; if the stream ends at once, read
						// returns -1, copyOfRange throws, and the catch yields false.
						int n = is.read(temp);
						temp = Arrays.copyOfRange(temp, 0, n);
						// Success only when the reply equals the sent frame byte for byte, random
						// int included.
						if (!Arrays.equals(bytesSend, temp)) {
							flag = false;
						} else {
							flag = true;
						}
					} catch (Exception e) {
						flag = false;
					}finally{
						if(socket!=null){
							try {
								socket.close();
							} catch (IOException e1) { }
						}
					}
				}
				// Reached on both paths, so the callback always gets exactly one result.
				callback.checkCallBack(flag);
			}
		});
		checkTd.start();
	}
	
	/**
	 * Builds one TestItemBean per index with status 0 and name and description from string
	 * resources, then hands the whole list to TestItemDao.initDataInfo.
	 */
	public static void initTestItem(Context context){
		dataList.clear();
		for(int i = 0 ; i < testSize; i++){
			TestItemBean item = new TestItemBean();  
			item.id = i;
			item.status = 0;
			// The index picks the item; raising testSize without adding a case leaves itemName and
			// desc unset through the default branch.
			switch (i) {
			case 0:
				item.itemName = context.getResources().getString(R.string.item_name_2g3g);
				item.desc = context.getResources().getString(R.string.item_desc_2g3g);
				break;
			case 1:
				item.itemName = context.getResources().getString(R.string.item_name_pasm);
				item.desc = context.getResources().getString(R.string.item_desc_psam);
				break;
			case 2:
				item.itemName = context.getResources().getString(R.string.item_name_screen);
				item.desc = context.getResources().getString(R.string.item_desc_screen);
				break;
			case 3:
				item.itemName = context.getResources().getString(R.string.item_name_tp);
				item.desc = context.getResources().getString(R.string.item_desc_tp);
				break;
			case 4:
				item.itemName = context.getResources().getString(R.string.item_name_charge);
				item.desc = context.getResources().getString(R.string.item_desc_charge);
				break;
			case 5:
				item.itemName = context.getResources().getString(R.string.item_name_otg);
				item.desc = context.getResources().getString(R.string.item_desc_otg);
				break;
			case 6:
				item.itemName = context.getResources().getString(R.string.item_name_gsensor);
				item.desc = context.getResources().getString(R.string.item_desc_gsensor);
				break;
			case 7:
				item.itemName = context.getResources().getString(R.string.item_name_bt21);
				item.desc = context.getResources().getString(R.string.item_desc_bt21);
				break;
			case 8:
				item.itemName = context.getResources().getString(R.string.item_name_wifi);
				item.desc = context.getResources().getString(R.string.item_desc_wifi);
				break;
			case 9:
				item.itemName = context.getResources().getString(R.string.item_name_nfc);
				item.desc = context.getResources().getString(R.string.item_desc_nfs);
				break;
			case 10:
				item.itemName = context.getResources().getString(R.string.item_name_magcrad);
				item.desc = context.getResources().getString(R.string.item_desc_magcard);
				break;
			case 11:
				item.itemName = context.getResources().getString(R.string.item_name_print);
				item.desc = context.getResources().getString(R.string.item_desc_print);
				break;
			case 12:
				item.itemName = context.getResources().getString(R.string.item_name_paperkey);
				item.desc = context.getResources().getString(R.string.item_desc_paperkey);
				break;
			case 13:
				item.itemName = context.getResources().getString(R.string.item_name_sound);
				item.desc = context.getResources().getString(R.string.item_desc_sound);
				break;
			case 14:
				item.itemName = context.getResources().getString(R.string.item_name_looproad);
				item.desc = context.getResources().getString(R.string.item_desc_loopload);
				break;
			case 15:
				item.itemName = context.getResources().getString(R.string.item_name_earcup);
				item.desc = context.getResources().getString(R.string.item_desc_earcup);				
				break;
			case 16:
				item.itemName = context.getResources().getString(R.string.item_name_twodimcode);
				item.desc = context.getResources().getString(R.string.item_desc_twodimcode);				
				break;
			case 17:
				item.itemName = context.getResources().getString(R.string.item_name_onedimcode);
				item.desc = context.getResources().getString(R.string.item_desc_onedimcode);				
				break;
			case 18:
				item.itemName = context.getResources().getString(R.string.item_name_powerkey);
				item.desc = context.getResources().getString(R.string.item_desc_powerkey);				
				break;
			default:
				break;
			}
			dataList.add(item);
		}
		// Runs after the loop, so the DAO receives all testSize items at once.
		TestItemDao testItemDao = new TestItemDao(context);
		testItemDao.initDataInfo(dataList);
	}
}
