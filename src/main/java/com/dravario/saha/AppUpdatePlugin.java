package com.dravario.saha;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Uygulama güncelleme eklentisi: MainActivity kaydeder; bu derlemede sayfaya açtığı bir yöntem yok.
 */
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
}
