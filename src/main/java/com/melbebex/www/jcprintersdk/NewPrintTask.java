/*
 * Drives one print job for a 672-dot-wide printer at 11.81 dots per mm, sending page after page
 * over the given streams as framed commands and tracking progress from the printer's page reports.
 * printPage measures blank rows, builds the raster, sends the page commands in order and then
 * blocks on waitProgressResponse, which polls waitProgress until the page task is finished. The
 * shared printState integer and the stateLock monitor link printPage with pause and cancelJob:
 * state 1 is entered only after the page number is accepted, every send failure sets 4, and pause
 * and cancelJob move it to 2, 3 or 6.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class NewPrintTask extends AbstractPrintTask2 {

  /**
   * Shared instance built lazily by getInstance; the field is public, so anything can also replace
   * it.
   */
  public static NewPrintTask instance;

  //已打印页数计数
  public int printedCount = 0;

  //是否取消打印
  public boolean cancelled = false;

  //是否处于等待回传页码状态
  public boolean waitingForPage = false;

  /**
   * Count of leading blank rows, recomputed by each printPage call and sent by sendMarginTop.
   */
  public int marginTop;

  public int marginBottom;

  /**
   * Rows actually printed; for a 400-row page with 20 blank rows on top and 30 at the end it is
   * 350.
   */
  public int pageLength;
  //打印总页数
  public int totalQuantity;

  /**
   * The null test is repeated inside the lock so two threads that both saw null create only one
   * instance.
   */
  public static NewPrintTask getInstance() {
    //双重校验锁
    if (instance == null) {
      synchronized (NewPrintTask.class) {
        if (instance == null) {
          instance = new NewPrintTask();
        }
      }
    }
    return instance;
  }

  /**
   * 修边设置
   */
  @Override
  public int[] computeOffsets(int paperType, int orientation, double width, double height) {
    // The same trim offset goes into both the second and fourth slots; a negative result is
    // clamped to 0.
    int offsetY = BitmapFileUtils
        .getTrimming(orientation, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES,
            getPrintWidth());
    if (offsetY <= 0) {
      offsetY = 0;
    }
    return new int[]{0, offsetY, 0, offsetY};
  }

  /**
   * 毫米转像素，小数部分向上取整
   */
  @Override
  public int mm2Pix(double value) {
    //获取结果
    double pix = value * 11.81;

    // Rounds up any fraction above the 1e-10 tolerance: 10 mm gives 118.1, so 119; the tolerance
    // keeps an exact product from being pushed up by floating-point noise.
    if (pix - Math.floor(pix) >= 0.0000000001) {
      return (int) pix + 1;
    } else {
      return (int) pix;
    }
  }

  //像素转毫米，保留两位小数并向上取整
  public double pixToMm(double value) {
    // Rounds up at two decimals: 350 px is 29.636 mm, reported as 29.64.
    return new BigDecimal(value / 11.81)
        .setScale(2, BigDecimal.ROUND_CEILING).doubleValue();
  }

  @Override
  public void startJob(PrintCallback printCallback, InputStream inputStream,
      OutputStream outputStream) {
    super.startJob(printCallback, inputStream, outputStream);
    // Reset after the superclass start so the first page number sent for the job counts from zero.
    printedCount = 0;
  }

  //结束页
  @Override
  public void sendEndPage() {
    int result = DataSend.printPageEndInstructionSend(20, outputStream, inputStream, callback);
    Logger.debug(AbstractPrintTask.class.getCanonicalName(), "sendEndPage", "receive response");
    if (result != 0) {
      throw new JCPrinter.PrinterException(0x1602);
    }
  }

  @Override
  public void sendStartJob() {
    // Only sent while no page number has been accepted yet; printPage calls it only from state 0.
    if (printState.get() != 1) {
      int result = DataSend.printStartInstructionSend(outputStream, inputStream);
      if (result == 0) {
        LogFileUtils.d("PrintCache", "总开始成功");
      } else {
        throw new JCPrinter.PrinterException(2306);
      }
    }
  }

  /**
   * 发送打印张数
   */
  public void sendPrintTimes(int times) {
    int result = DataSend
        .printTimesInstructionSend(times, outputStream, inputStream, callback);
    if (result != 0) {
      printState
          .set(4);
      throw new JCPrinter.PrinterException(result);
    }
  }

  /**
   * 发送分页码数据
   */
  public void sendPageNumber(int currentPage, int totalPages) {
    // Once state 1 is reached the page number is not resent for later pages of the same job.
    if (printState.get() == 1) {
      return;
    }
    int result = DataSend
        .printPageNumberInstructionSend(currentPage, totalPages, outputStream, inputStream,
            callback);
    if (result == 0) {
      // The only shown step that enters state 1, which printPage requires before sending any page
      // data.
      printState.set(1);
    } else {
      printState.set(4);
      throw new JCPrinter.PrinterException(result);
    }
  }

  //发送页面尺寸
  @Override
  public void sendPageHeight(RasterPage pageData) {
    // Sends the trimmed length from printPage, not the full page height, so printPage must set
    // pageLength first.
    int result = DataSend.sendPageSize(pageLength, pageData.width, outputStream, inputStream,
        callback);
    if (result != 0) {
      printState.set(4);
      throw new JCPrinter.PrinterException(result);
    }
  }

  /**
   * 发送页边距
   */
  public void sendMarginTop(int top) {
    int result = DataSend
        .printMarginTopInstructionSend(top, outputStream, inputStream, callback);
    if (result != 0) {
      printState
          .set(4);
      throw new JCPrinter.PrinterException(result);
    }
  }

  /**
   * 打印页面内容
   */
  @Override
  public void printPage() {
    // Clears the flags left by an earlier pause or cancel so this page's errors are raised again.
    cancelled = false;
    waitingForPage = false;
    DataProcess.setIgnoredErrors(new byte[]{});
    // Re-enabled only by pause and cancelJob.
    SwitchState.getInstance().setEnabled(false);
    RasterPage pageData = null;
    RasterPage start = this.currentPage;
    marginTop = RasterPageBuilder.getBlankTop(start.data, start.width);
    marginBottom = RasterPageBuilder.getBlankEnd(start.data, this.currentPage.width);
    pageLength = start.height - marginTop - marginBottom;
    // Every row is blank, so instead of an empty raster a 60-row blank stub with a 30-row top
    // margin is sent.
    if (start.height == marginBottom) {
      //空白页走这里
      List<List<List<Byte>>> list = new ArrayList<>();
      pageLength = 60;
      List<List<Byte>> group = new ArrayList<List<Byte>>();
      group.add(RasterPageBuilder.createLine(pageLength, (byte) 0, (byte) 0));
      list.add(group);
      pageData = RasterPageBuilder.build(list);
      pageData.height = 60;
      pageData.width = 30;
      marginTop = 30;
    } else {
      pageData = createPageTask(start.data, start.width, start.height, true, true);
    }
    //验证边距
    if (marginTop > this.currentPage.height || marginBottom > this.currentPage.height
        || pageLength <= 0) {
      throw new JCPrinter.PrinterException(6145);
    }
    //校验打印总张数
    if (totalQuantity <= 0) {
      // Stays 0 unless setTotalQuantityOfPrints was called with a positive count before this page.
      throw new JCPrinter.PrinterException(24737);
    }
    try {
      // Holding stateLock keeps pause and cancelJob out except during the short wait(10) calls,
      // which release it.
      synchronized (stateLock) {
        Logger.info("P1NewPrintTask", "printPage", "sendPageStart Queue :" + printState);
        //打印空状态时
        if (printState.get() == 0) {
          sendStartJob(); //发送打印开始
          sendPageNumber(printedCount, totalQuantity); //发送打印张数
        }
        if (printState.get() == 1) {
          // The fixed order is page start, top margin, page size, copy count, raster, page end;
          // each step throws on a bad reply, skipping the rest.
          sendPageStart();
          //发送当前页面参数
          sendMarginTop(marginTop);
          sendPageHeight(pageData);
          sendPrintTimes(pagePrintTask.remaining);
          sendPrintData(pageData);
          sendEndPage();
          try {
            waitingForPage = true;
            stateLock.wait(10);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          // Blocks here until every copy of this page is reported or the state leaves 1.
          waitProgressResponse();

        } else {
          Logger.error("P1NewPrintTask",
              "printPage",
              "failed to send page data cause of wrong state:" + printState.get());
        }
      }
    } catch (JCPrinter.PrinterException e) {
      printState.set(4);
      handleException(e);
    }
  }

  @Override
  public void setTotalQuantityOfPrints(int quantity) {
    totalQuantity = quantity;
  }

  @Override
  public void sendPrintData(RasterPage data) {
    int count = 1;
    // Counts down the rows still owed an acknowledgement; if segmentHeight is 200 and pageLength
    // 450, bands one and two wait for a check reply (450, 250, then 50 left) and the last 50-row
    // band does not.
    int linesToSend = pageLength;
    for (RasterPage.PageRow band : data.rows) {
      for (RasterPage.PacketData block : band.packets) {
        writePacket(block);
      }
      if (linesToSend >= AbstractPrintTask.segmentHeight) {
        boolean result = DataCheck.printCheckData200(outputStream, inputStream, count++,
            printState.get() == 0);
        linesToSend -= AbstractPrintTask.segmentHeight;
        if (!result) {
          printState
              .set(4);
          throw new JCPrinter.PrinterException(1539);
        }
      }
    }
  }

  /**
   * 取消打印任务
   */
  @Override
  public boolean cancelJob(
      OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
    Logger.info("P1NewPrintTask", "cancelJob", " begin");
    cancelled = true;
    synchronized (stateLock) {
      // Job already paused (2 or 6): only the job end command is sent and the rest of the cancel
      // path is skipped.
      if (printState.get() == 2 || printState.get() == 6) {
        DataSend.printEndInstructionSend(15, outputStream, inputStream, callback);
        return true;
      }
    }
    //仅在等待页码回传时发送取消命令
    synchronized (stateLock) {
      if (printState.get() == 1 && waitingForPage) {
        DataSend.cancelPrintInstructionSend(outputStream, inputStream);
        try {
          // Briefly releases stateLock so the printing thread can see the cancel before the job
          // end is sent.
          stateLock.wait(10);
          printState.set(3);
        } catch (Exception e) {
        }
      }
      sendEndJob();
      printState.set(3);
    }
    SwitchState.getInstance().setEnabled(true);
    Logger.info("P1NewPrintTask", "cancelJob", " end");
    return true;
  }


  /**
   * 接收进度条状态
   */
  @Override
  public boolean waitProgress() {
    int polls = 0;
    byte[] progress;
    int stateCheckInterval = 100;
    // Up to 300 polls with 100 ms sleeps in between, so at least about 30 seconds without a new
    // page number before the timeout error.
    while (polls < 300) {
      progress = DataSend.printWaitPageNumber(outputStream, inputStream);
      if (progress == null) {
        printState.set(4);
        throw new JCPrinter.PrinterException(5644);
      }
      // States 2 and 3 come from pause and cancelJob; returning false lets waitProgressResponse
      // stop once the state is no longer 1.
      if (printState.get() == 2 || printState.get() == 3) {
        return false;
      }
      int beginCheckIndex = indexOfBytes(progress, PrinterConstants.PRINT_ERROR_HEADER, 0, progress.length);
      if (beginCheckIndex != -1) {
        if (progress[beginCheckIndex] == (byte) 0x55 &&
            progress[beginCheckIndex + 1] == (byte) 0x55 &&
            progress[beginCheckIndex + 2] == (byte) 0xdb) {
          //出现错误，将打印状态设置为错误，并计算具体的错误码
          PrinterConstants.communicationLost = true;
          printState.set(4);
          if (beginCheckIndex + 4 >= progress.length) {
            waitingForPage = false;
            throw new JCPrinter.PrinterException(5644);
          }
          // Some printer codes are remapped before shifting: a report with code 14 becomes 13,
          // giving error 13 << 8 = 3328.
          switch (progress[beginCheckIndex + 4]) {
            case 14:
              progress[beginCheckIndex + 4] = 13;
              break;
            case 15:
              progress[beginCheckIndex + 4] = 12;
              break;
            case 10:
              progress[beginCheckIndex + 4] = 20;
              break;
          }
          int errorStatus = progress[beginCheckIndex + 4] << 8;
          waitingForPage = false;
          throw new JCPrinter.PrinterException(errorStatus);
        }
      } else {
        beginCheckIndex = indexOfBytes(progress, PrinterConstants.PAGE_PROGRESS_HEADER, 0, progress.length);
        //判断是否有效数据，并校验
        if (beginCheckIndex != -1) {
          if (progress[beginCheckIndex] == (byte) 0x55 &&
              progress[beginCheckIndex + 1] == (byte) 0x55 &&
              progress[beginCheckIndex + 2] == (byte) 0xb3) {
            if (progress.length >= 6) {
              // Page number is high byte times 256 plus the unsigned low byte, e.g. 00 05 gives
              // page 5.
              int currentProgress = (progress[beginCheckIndex + 4] << 8) +
                  ByteUtil.byte2int(progress[beginCheckIndex + 5]);
              if (currentProgress != lastPage) {
                Logger.debug("P1NewPrintTask", "waitProgress", "page:" + currentProgress +
                    "   lastPage:" + lastPage);
                int pageInc = currentProgress - lastPage;
                lastPage = currentProgress;
                // Reports may skip pages; with lastPage 2 and a report of 5, three pages are
                // counted.
                for (int i = 0; i < pageInc; i++) {
                  notifyPageFinishPrinting();
                }
                if (pagePrintTask.isFinished()) {
                  waitingForPage = false;
                }
                try {
                  // Called while printPage holds stateLock, so this wait lets pause or cancelJob
                  // run between progress reports.
                  stateLock.wait(10);
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
                return true;
              }
            }
          }
        }
      }
      try {
        Thread.sleep(stateCheckInterval);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      polls++;
    }

    // 超时无响应
    PrinterConstants.communicationLost = true;
    printState.set(4);
    throw new JCPrinter.PrinterException(5644);
  }

  //收到进度条回传后更新当前打印进度
  void notifyPageFinishPrinting() {
    //打印进度加一
    printedCount++;
    // Advances the page task whose isFinished ends the loop in waitProgressResponse.
    pagePrintTask.increase();
    HashMap<String, Object> hashMap = new HashMap<String, Object>(1);
    // Ribbon used per page is the trimmed length in mm, e.g. 350 rows gives 29.64.
    hashMap.put("carbonUsed", pixToMm(pageLength));
    postProgressExtras(pagePrintTask.getCurrentPage(), pagePrintTask.getCurrentCopy(), hashMap);
    postRibbonUsed(pixToMm(pageLength));
  }

  @Override
  public HashSet<Integer> getIgnoredErrorCodes() {
    // A new empty set on each call, so no printer error code is ignored.
    return new HashSet<>();
  }

  public final void waitProgressResponse() {
    Logger.info("P1NewPrintTask", "waitProgressResponse", "begin");
    // Each waitProgress call returns after one new page report; the loop repeats until all copies
    // are counted or the state changes.
    while (pagePrintTask != null && !pagePrintTask.isFinished() && printState.get() == 1) {
      try {
        waitProgress();
      } catch (JCPrinter.PrinterException e) {
        if (!cancelled) {
          throw e;
        }
      } catch (Exception e) {
        if (!cancelled) {
          throw e;
        }
      }
    }
    Logger.info("P1NewPrintTask", "waitProgressResponse", "end");
  }

  @Override
  public void pause(InputStream inputStream, OutputStream outputStream) {
    Logger.info("P1NewPrintTask", "pause", "begin, state:" + printState.get());
    // After an error only the job end command is sent and the callback is told the pause
    // succeeded.
    if (printState.get() == 4) { //异常状态下暂停
      synchronized (stateLock) {
        try {
          printState.set(2);
          DataSend.printEndInstructionSend(15, outputStream, inputStream, callback);
        } catch (Exception e) {
        }
      }
      SwitchState.getInstance().setEnabled(true);
      callback.onPause(true);
      return;
    }
    synchronized (stateLock) {
      if (printState.get() == 1) {
        // Makes the printing thread, still inside waitProgressResponse, swallow the errors the
        // cancel will cause.
        cancelled = true;
        //仅在等待页码回传时发送取消命令
        if (waitingForPage) {
          try {
            DataSend.cancelPrintInstructionSend(outputStream, inputStream);
          } catch (Exception e) {
            Logger.debug("P1NewPrintTask", "pause", "取消异常cancel");
            // Error 1280 is passed to handleException and stops the pause there, so onPause is
            // not called.
            if (e instanceof JCPrinter.PrinterException &&
                ((JCPrinter.PrinterException) e).errorCode == 1280) {
              handleException((JCPrinter.PrinterException) e);
              return;
            }
          }

          try {
            stateLock.wait(10);
          } catch (Exception e) {
          }
          try {
            printState.set(2);
            sendEndJob();
            printState.set(6);
          } catch (Exception e) {
            Logger.debug("P1NewPrintTask", "pause", "取消异常EndJob");
            if (e instanceof JCPrinter.PrinterException &&
                ((JCPrinter.PrinterException) e).errorCode == 1280) {
              handleException((JCPrinter.PrinterException) e);
              return;
            }
          }
        } else {
          // No page is awaiting its report, so the job is simply ended without a cancel command.
          try {
            Logger.info("P1NewPrintTask", "pause", "未等页码时点暂停直接发总结束");
            printState.set(2);
            DataSend.printEndInstructionSend(15, outputStream, inputStream, callback);
          } catch (Exception e) {
          }
        }
      }
      // Reached by every non-error path, including when the state was not 1, so cancelJob later
      // treats the job as paused.
      printState.set(6);
    }
    SwitchState.getInstance().setEnabled(true);
    callback.onPause(true);
    Logger.info("P1NewPrintTask", "pause", "end, state:" + printState.get());
  }

  /**
   * 打印宽度（像素）
   */
  @Override
  public int getPrintWidth() {
    // 672 dots at 11.81 dots per mm is about 56.9 mm of print width.
    return 672;
  }

  @Override
  public float getDotsPerMm() {
    return 11.81F;
  }

  /**
   * 生成打印页数据
   *
   * @param srcData     页面灰度数据
   * @param printHeight 打印长度
   * @return 打印页数据
   */
  @Override
  public RasterPage createPageTask(byte[] srcData, int width, int printHeight, boolean crop,
      boolean normal) {
    // Builds the page with 200 as the segment height, matching the acknowledgement step in
    // sendPrintData.
    return RasterPageBuilder
        .build(srcData, width, printHeight, 200, getPrintWidth(), crop, normal);
  }
}
