/*
 * Checks the fatura flavor's package and that its WebView keeps returning to the local shell page.
 */
package com.dravario.saha;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The fatura (invoices) flavor: its offline shell. */
@RunWith(RobolectricTestRunner.class)
public class FaturaTest {
    private static final String SHELL = "https://localhost/fatura-app.html";

    @Test
    public void shellLoadsAndReturnsOverBlankAndStubPages() {
        Page page = Page.start();
        assertEquals("com.dravario.saha.fatura", page.activity.getPackageName());
        assertEquals(SHELL, page.webView.getUrl());
        // The blank and index.html loads are each replaced by the shell by the next check time.
        page.advance(2000);
        page.webView.loadUrl("about:blank");
        page.advance(1100);                         // ensure at 3 s
        assertEquals(SHELL, page.webView.getUrl());
        page.webView.loadUrl("https://localhost/index.html");
        page.advance(5000);                         // ensure at 8 s
        assertEquals(SHELL, page.webView.getUrl());
        // resumeOver replaces a blank page with the shell but keeps a real server page such as an
        // invoice.
        assertEquals(SHELL, page.resumeOver("about:blank"));
        String invoice = "https://saha.cityhall.example/fatura/123";
        assertEquals(invoice, page.resumeOver(invoice));
    }
}
