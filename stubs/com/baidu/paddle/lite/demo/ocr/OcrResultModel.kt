// Stand-in for the PaddleOCR Android demo's OcrResultModel (the demo's Java classes are on no
// registry): one recognised text line, its confidence (0..1) and its box corners, flat as x,y pairs.
package com.baidu.paddle.lite.demo.ocr

class OcrResultModel {
  var label: String? = null
  var confidence: Float = 0f
  val points: MutableList<Int> = ArrayList()
}
