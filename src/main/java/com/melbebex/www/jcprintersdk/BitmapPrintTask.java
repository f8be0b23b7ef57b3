/*
 * Prints labels by drawing bitmaps to a Bluetooth printer driver object. commitJob builds one
 * bitmap from label JSON and draws it once per copy. commitData stores a page task, and printPages
 * draws that task's bitmap repeatedly, advancing the task and posting progress through handler.
 * startJob stores the callback and sets state 1; cancelJob sets state 0, which ends printPages,
 * and clears currentPage. Every draw happens under stateLock with the density set by mapLabelType,
 * and density also picks the top offset in getMarginPixels.
 */
package com.melbebex.www.jcprintersdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import zpSDK.zpSDK.zpBluetoothPrinter;

/**
 * Zpsdk打印任务类
 * 封装zpSDK的驱动接口实现一体化的打印
 * 完成整个图片打印操作
 */
public class BitmapPrintTask extends BaseBitmapPrintTask {


    /**
     * Waits for any draw in progress to release stateLock, then state 0 stops printPages at its
     * next loop check. Always returns true.
     */
    @Override
    public boolean cancelJob(OutputStream os, InputStream is, PrintCallback callback) {
		synchronized(stateLock) {
			state = 0;
			super.cancel();
		}
        //同时清除pagePrintTask，下次不打印
        currentPage = null;
        return true;
    }

    public PagePrintTask currentPage;

    /**
     * appCtx is not used.
     */
    public BitmapPrintTask(zpBluetoothPrinter printer, Context appCtx){
        this.printer = printer;
    }

	/**
	 * Runs printPages on the calling thread, so it returns only when the page task finishes or the
	 * state leaves 1. softwareVersion and hardwareVersion are not used.
	 */
	@Override
	public void commitData(PagePrintTask pagePrintTask, String softwareVersion, String hardwareVersion) {
		currentPage = pagePrintTask;
		printPages();
	}

	/**
	 * Invalid JSON and a failed quantity parse are reported as 1540, and a failed bitmap as 1538.
	 * id and both streams are not used.
	 */
	public void commitJob(String labelJson, String printInfo, String id, OutputStream os, InputStream is) {
		if (!isValidJson(labelJson, printInfo)) {
            reportError(1540);
            return;
        }
        JSONObject jo = prepareJobInfo(labelJson,printInfo);
        if (jo == null){
            return;
        }

		// 1. 生成位图
        Bitmap bitmap = BitmapFileUtils.genBitmap(labelJson, jo.toString());
        if (bitmap == null){
            callback.onError(1538);
            return;
        }

        // 2. 读取打印份数
        int nCopy;
		try {
			nCopy = parsePrintQuantity(printInfo);
		} catch (JSONException e) {
			callback.onError(1540);
			return;
		}

        int loop = 0;
        // Checks stopped only between copies. A copy already drawn still waits out its full
        // timeout.
        while (loop < nCopy && !stopped) {
			synchronized(stateLock) {
				printer.drawBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), 0, density);
				handleCode(loop);
				// 3. 等待回执
				try {
					// Example: a 240-row bitmap waits up to 960 ms per copy, unless stateLock is
					// notified sooner.
					int y = bitmap.getHeight();	// 等待时间按图像高度估算
					stateLock.wait(y * 4);
				} catch (InterruptedException e) {
					// Restores the interrupt flag; the loop still goes on to the next copy.
					Thread.currentThread().interrupt();
				}

				// 记录当前打印页数
				loop++;
			}
		}


        // 4. 结束任务
		postEmptyTask();
	}

	@Override
	public boolean endJob(OutputStream os, InputStream is, PrintCallback callback) {
		return true;
	}



    /**
     * Only stores the callback and sets state 1, the condition printPages loops on; the streams
     * are not used.
     */
    @Override
    public void startJob(PrintCallback callback, InputStream is, OutputStream os) {

        this.callback = callback;
        state = 1;
    }



    /**
     * 逐页绘制当前页面任务的位图并发送，直到任务完成或打印状态改变
     */
    public final void printPages() {
        // Reads currentPage once: cancelJob may clear the field while the loop runs, and its state
        // 0 ends the loop.
        final PagePrintTask page = currentPage;
        Bitmap bitmap = page != null ? (Bitmap) page.page : null;

        while (page != null && !(page.isFinished()) && state == 1) {

            Logger.info("BitmapPrintTask", "printPage", "drawBitmap begin");

			synchronized(stateLock) {
				Logger.info("BitmapPrintTask", "printPage", "bitmap width:" + bitmap.getWidth() + " ,height: " + bitmap.getHeight() + "labelType:" + density);
				printer.drawBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), 0, density);

				// 保证发送数据完一个再发下一个
				SystemClock.sleep((int) page.pageHeight * 32);

				// The sleep above lasts pageHeight*32 ms (960 ms for a height of 30) while holding
				// the lock. This short wait releases stateLock so that cancelJob can get in
				// between pages.
				try {
					stateLock.wait(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}

			}

            Logger.info("BitmapPrintTask", "printPage", "drawBitmap end");

			page.advance();

			// Posts the page read above, because cancelJob may set currentPage to null before the
			// Runnable runs.
			final PagePrintTask finalCurrentPage = page;
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onProgress(finalCurrentPage.getPageIndex(), finalCurrentPage.getCopyIndex(), new HashMap<>());
				}
			});

        }
    }






    /**
     * Set once in the constructor; every draw in both print paths goes through it.
     */
    public final zpBluetoothPrinter printer;


    /**
     * Maps type 0x01 to 1, 0x02 to 5, 0x03 to 0 and 0x04 to 4. Any other type stores -3 in
     * density and returns -3.
     */
    public int mapLabelType(int type) {
		switch (type) {
			case 0x01:
				density = 1;
				break;
			case 0x02:
				density = 5;
				break;
			case 0x03:
				density = 0;
				break;
			case 0x04:
				density = 4;
				break;
			default:
				density = -3;
				return -3;
		}
		return 0;
	}

	/**
	 * Returns null after cancelJob, or before any commitData.
	 */
	public PagePrintTask getPagePrintTask() {
		return currentPage;
	}

	/**
	 * Always 0, whatever progress currentPage has made.
	 */
	public int getPageIndex() {
		return 0;
	}

	/**
	 * 8 pixels per mm, rounded up unless the fraction is below 1e-10. Example: 10 mm gives 80, and
	 * 10.1 mm gives 80.8, which becomes 81.
	 */
	@Override
	public int mm2Pix(double mm){
		double r = 8 * mm;
		if(r - Math.floor(r) < 1e-10){
			return (int) r;	// 小数部分小于1e-10就认为原来就是整数
		}else{
			return (int)r  + 1;
		}
	}

	/**
	 * 计算打印区域的偏移
	 * @return 四个方向的偏移数组
	 */
	@Override
	public int[] getMarginPixels(int orientation, int width, int height, int offset){
		int[] margins = new int[4];
		// Trims only on the right, against a maximum width of 8 × 74 = 592, and the trim lands at
		// index 3. Indexes 1 and 2 stay 0, and offset is not used.
		int margin = BitmapFileUtils.getTrimming(orientation, width, height,
				BitmapFileUtils.CUTTING_POSITION_RIGHT, getMaxWidth());

		// The top offset is 40 only for density 5, which is what mapLabelType gives for type
		// 0x02.
		margins[0] = (int) getLabelOffset(density);
		margins[1] = 0;
		margins[2] = 0;
		margins[3] = margin;
		return margins;
	}



	/** 按标签类型返回偏移，类型5为40 */
	public double getLabelOffset(int type){
		if(type == 5) {
			return 40;
		}
		return 0;
	}

	@Override
	public int getMaxWidth(){
		return getPrintMultiple() * 74;
	}

	@Override
	public int getPrintMultiple(){
		return 8;
	}

	@Override
	public Bitmap getPreview() {
		return null;
	}
}
