/*
 * Checks copy counting on PagePrintTask: advance moves to the next copy of one page until
 * isFinished is true, getCopyIndex reports the copies done, and updateProgress sets that count
 * from a printer report, with remaining holding the copies still to print.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * 单页任务计份：每页打完份数才结束，进度为(页序号, 本页已打份数)。
 */
public class PagePrintTaskTest {

    @Test
    public void copiesAreCountedPageByPage() {
        List<String> progress = new ArrayList<>();
        // The arguments are page index, page data and copy count, so this is two copies of page 1
        // followed by three of page 2.
        PagePrintTask[] pages = {new PagePrintTask(1, "a", 2), new PagePrintTask(2, "b", 3)};
        for (PagePrintTask page : pages) {
            while (!page.isFinished()) {
                page.advance();
                progress.add(page.getPageIndex() + "/" + page.getCopyIndex());
            }
        }
        assertEquals("[1/1, 1/2, 2/1, 2/2, 2/3]", progress.toString());
    }

    @Test
    public void printerProgressSetsTheCopiesDone() {
        PagePrintTask page = new PagePrintTask(4, "a", 3);
        // Two of three copies done leaves one remaining; reaching the full count finishes the
        // page.
        page.updateProgress(2);
        assertEquals(1, page.remaining);
        assertFalse(page.isFinished());
        page.updateProgress(3);
        assertEquals(3, page.getCopyIndex());
        assertTrue(page.isFinished());
    }
}
