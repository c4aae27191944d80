package com.dravario.saha;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * SahaBirNET FTP eklentisi (yalnız .sayac): MainActivity kaydeder; bu derlemede sayfaya açtığı bir
 * yöntem yok.
 */
@CapacitorPlugin(name = "BirnetFtp")
public class BirnetFtpPlugin extends Plugin {
}
