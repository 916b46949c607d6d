/*
 * Stand-in for the POS terminal SDK's implementation (a device SDK that no registry serves): one
 * shared instance that opens the stand-in devices of this package.
 */
package cn.zenvavan.pos.sdk.impl;

import android.content.Context;

import cn.zenvavan.pos.sdk.LedLightManager;
import cn.zenvavan.pos.sdk.MagneticReader;
import cn.zenvavan.pos.sdk.Printer;
import cn.zenvavan.pos.sdk.PsamManager;
import cn.zenvavan.pos.sdk.Scanner;
import cn.zenvavan.pos.sdk.Weipos;

public class WeiposImpl {

	private static final WeiposImpl instance = new WeiposImpl();

	private Printer printer;
	private PsamManager psamManager;
	private MagneticReader magneticReader;
	private Scanner scanner;
	private LedLightManager ledLightManager;

	public static WeiposImpl as() {
		return instance;
	}

	public void init(Context context, Weipos.OnInitListener listener) {
		printer = new Printer();
		psamManager = new PsamManager();
		magneticReader = new MagneticReader();
		scanner = new Scanner();
		ledLightManager = new LedLightManager();
		listener.onInitOk();
	}

	/** Releases the devices; they open again only after the next init. */
	public void destroy() {
		printer = null;
		psamManager = null;
		magneticReader = null;
		scanner = null;
		ledLightManager = null;
	}

	public Printer openPrinter() {
		return printer;
	}

	public PsamManager openPsamManager() {
		return psamManager;
	}

	public MagneticReader openMagneticReader() {
		return magneticReader;
	}

	public Scanner openScanner() {
		return scanner;
	}

	public LedLightManager openLedLightManager() {
		return ledLightManager;
	}
}
