package cn.zenvavan.test.view;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import cn.zenvavan.test.function.FunctionBleActivity;

import java.util.List;
import java.util.UUID;

/**
 * GATT callback for a single device. The static curItem tracks the active connection that
 * FunctionBleActivity shows.
 */
public class BleItem extends BluetoothGattCallback{
	
	public final BluetoothDevice dev;
	public static volatile BleItem curItem;
	
	public static void setCurItem(BleItem cur){
		curItem=cur;
	}
	BluetoothGatt gatt;
	public void connectGatt(){
		gatt = dev.connectGatt(FunctionBleActivity.ins, false, this);
	}
	/**
	 * Publishes the item as current, then connects, so a disconnect callback that arrives on a
	 * binder thread at once still finds it current and reports it.
	 */
	public static BleItem setCurDev(BluetoothDevice dev){
		BleItem cur= new BleItem(dev);
		BleItem.setCurItem(cur);
		cur.connectGatt();
		return cur;
	}
	
	public BleItem(BluetoothDevice dev){
		this.dev=dev;
	}
	public static final int
	STEP_init=0,
	STEP_connect=1,
	STEP_ok=2,
	STEP_err=3;
	
	int step;
	
	boolean isConnected;
	
	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status,
			int newState) {
		System.out.println("onConnectionStateChange+++++++++++++"+status+"->"+newState);
		// Service discovery may only start once connected. tx and rx are found in
		// onServicesDiscovered.
		if(newState==BluetoothGatt.STATE_CONNECTED){
			curItem=this;
			this.gatt = gatt;
			// Set before discovery, whose callback may come at once and move the step on to STEP_ok.
			step=STEP_connect;
			gatt.discoverServices();
		}else if(newState==BluetoothGatt.STATE_DISCONNECTED){
			// A disconnect before reaching STEP_ok is recorded as an error. Once STEP_ok is
			// reached, the step is kept.
			if(step!=STEP_ok){
				step=STEP_err;
			}
			// The client registration is released with the link.
			gatt.close();
			// Only the current item reports the disconnect and clears curItem, so a stale item
			// cannot clear a newer one.
			if(curItem==this){
				FunctionBleActivity.ins.setCurBleItem(this, 2);
				setCurItem(null);
			}
		}
	}
	/**
	 * Needs onServicesDiscovered to have set tx and gatt first. Returns whether the write was
	 * sent; before that, or when the write is refused, it returns false.
	 */
	public boolean writeValue(String s){
		try {
			tx.setValue(s.getBytes("UTF8"));
			return gatt.writeCharacteristic(tx);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Disconnect, then close, releases the GATT client, also while the connection is still being
	 * made.
	 */
	public void close(){
		if(gatt!=null){
			gatt.disconnect();
			gatt.close();
		}
	}
	BluetoothGattCharacteristic tx,rx;
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		if(status!=BluetoothGatt.GATT_SUCCESS){
			return;
		}
		this.gatt=gatt;

		System.out.println("onServicesDiscovered+++++++++++++");
		List<BluetoothGattService> list=gatt.getServices();
		for(BluetoothGattService s:list){
			System.out.println("S=="+s.getUuid());
			List<BluetoothGattCharacteristic> lbs=s.getCharacteristics();
			for(BluetoothGattCharacteristic b:lbs){

				System.out.println("     C=="+b.getUuid()+" 0x"+Integer.toHexString(b.getProperties())+" 0x"+Integer.toHexString(b.getPermissions()));
				for(BluetoothGattDescriptor d:b.getDescriptors()){
					System.out.println("          D=="+d.getUuid()+" 0x"+Integer.toHexString(d.getPermissions()));
				}
				String rs=b.getUuid().toString();
				rs=rs.toLowerCase();
				// a003 is the notifying receive characteristic, a002 the write one
				if(rs.startsWith("0000a003-")){
					System.out.println("setCharacteristicNotification==========");					
					rx=b;
					// Enabling locally alone does not start notifications. Writing
					// ENABLE_NOTIFICATION_VALUE to the client configuration descriptor tells the
					// device to send them.
					gatt.setCharacteristicNotification(b, true);
					for(BluetoothGattDescriptor d:b.getDescriptors()){
						if(!CLIENT_CONFIG.equals(d.getUuid())){
							continue;
						}
						d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						gatt.writeDescriptor(d);
					}
				}else if(rs.startsWith("0000a002-")){
					tx=b;
				}
			}
		}
		// Both characteristics are required. Otherwise the link is dropped and this item stops
		// being current.
		if(tx==null||rx==null){
			System.out.println("BluetoothGattCharacteristic not found");
			gatt.disconnect();
			if(curItem==this){
				setCurItem(null);
			}			
		}else{
			step=STEP_ok;
		}
		
	}
	
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic c, int status) {
		System.out.println("onCharacteristicWrite+++++++++++++");
	}		

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic c) {
		System.out.println("onCharacteristicChanged+++++++++++++");
		// Only notifications from rx are logged and shown. Data decoded as UTF-8.
		if(c==rx){
			byte[] value = rx.getValue();
			try {
				System.out.println(value.length);
				String rs =new String(value, "UTF8");
				System.out.println(rs);
				FunctionBleActivity.ins.addLog("收到数据:"+rs);				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		System.out.println("onReadRemoteRssi+++++++++++++");
	}

	@Override
	public void onDescriptorRead(BluetoothGatt gatt,BluetoothGattDescriptor c, int status) {
		System.out.println("onDescriptorRead+++++++++++++");
	}

	@Override
	public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
		System.out.println("onReliableWriteCompleted+++++++++++++");
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, int status) {
		System.out.println("onDescriptorWrite+++++++++++++");
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		System.out.println("onCharacteristicRead+++++++++++++"+status);
		if(characteristic==rx){
			byte[] value = rx.getValue();
			try {
				System.out.println(value.length);
				String rs =new String(value, "UTF8");
				System.out.println(rs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}	
}
