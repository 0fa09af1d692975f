/*
 * Hosts the Flutter UI in an activity that inherits all behavior from FlutterActivity.
 */
package com.zendero.ofd_converter

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
