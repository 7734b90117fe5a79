// Stand-in for the PaddleOCR Android demo's Predictor and its native Paddle Lite library (neither
// is on a registry). The recognition itself is handed to Debian's tesseract command
// (tesseract-ocr with the eng and chi_sim language packs); the model files are not read.
package com.baidu.paddle.lite.demo.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import java.io.File

class Predictor {
  var lastResults: List<OcrResultModel> = emptyList()
    private set
  private var workDir: File? = null
  private var scoreThreshold = 0f
  private var inputImage: Bitmap? = null

  // False when the tesseract command does not answer.
  fun init(
    context: Context,
    modelDir: String,
    labelPath: String,
    useOpencl: Int,
    cpuThreadNum: Int,
    cpuPowerMode: String,
    detLongSize: Int,
    scoreThreshold: Float
  ): Boolean {
    workDir = context.cacheDir
    this.scoreThreshold = scoreThreshold
    return try {
      val process = ProcessBuilder("tesseract", "--version").redirectErrorStream(true).start()
      process.inputStream.readBytes()
      process.waitFor() == 0
    } catch (_: Exception) {
      false
    }
  }

  fun setInputImage(bitmap: Bitmap) {
    inputImage = bitmap
  }

  fun runModel(runDet: Int, runCls: Int, runRec: Int): Boolean {
    val bitmap = inputImage ?: return false
    val input = File(workDir, "ocr_input.pgm")
    writeGreyPgm(bitmap, input)
    val process = ProcessBuilder("tesseract", input.path, "stdout", "-l", "chi_sim+eng", "--psm", "6", "tsv")
      .redirectError(ProcessBuilder.Redirect.DISCARD)
      .start()
    val tsv = process.inputStream.bufferedReader().readText()
    if (process.waitFor() != 0) {
      return false
    }
    lastResults = parseTsv(tsv).filter { it.confidence >= scoreThreshold }
    return true
  }

  // Transparent pixels are laid over white, so they read as paper rather than ink.
  private fun writeGreyPgm(bitmap: Bitmap, target: File) {
    val width = bitmap.width
    val height = bitmap.height
    val pixels = IntArray(width * height)
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
    val bytes = ByteArray(pixels.size)
    for (i in pixels.indices) {
      val pixel = pixels[i]
      val grey = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000
      val alpha = Color.alpha(pixel)
      bytes[i] = ((grey * alpha + 255 * (255 - alpha)) / 255).toByte()
    }
    target.outputStream().use {
      it.write("P5\n$width $height\n255\n".toByteArray())
      it.write(bytes)
    }
  }

  // Level 4 rows give each line's box; level 5 rows give its words and their confidences (0..100).
  private fun parseTsv(tsv: String): List<OcrResultModel> {
    val lineBoxes = LinkedHashMap<String, List<Int>>()
    val lineWords = HashMap<String, MutableList<Pair<String, Float>>>()
    for (row in tsv.lines().drop(1)) {
      val cells = row.split('\t')
      if (cells.size < 12) {
        continue
      }
      val key = "${cells[2]}/${cells[3]}/${cells[4]}"
      when (cells[0]) {
        "4" -> lineBoxes[key] = cells.subList(6, 10).map { it.toInt() }
        "5" -> if (cells[11].isNotBlank()) {
          lineWords.getOrPut(key) { ArrayList() }.add(cells[11].trim() to cells[10].toFloat())
        }
      }
    }
    return lineBoxes.mapNotNull { (key, box) ->
      val words = lineWords[key] ?: return@mapNotNull null
      val (left, top, width, height) = box
      OcrResultModel().apply {
        label = words.joinToString(" ") { it.first }
        confidence = words.map { it.second }.average().toFloat() / 100f
        points.addAll(listOf(left, top, left + width, top, left + width, top + height, left, top + height))
      }
    }
  }
}
