/*
 * Runs PaddleOCR on a local image on one background thread and returns the recognised text as a
 * JSON string. scanImage first checks the path and the bundled assets and takes a new token. It
 * then queues a task that resolves the path or URI to a file, decodes and rotates the bitmap,
 * lazily creates the shared Predictor, runs inference and turns the results into JSON with
 * buildPayload. activeScanToken is shared with cancelCurrentTask, so a newer scan or a cancel
 * makes an older task end with code 200001 instead of success. Early check failures call fail on
 * the caller's thread, and all later callbacks run on the executor thread.
 */
package uts.sdk.modules.utsBillOcr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.util.Log

import com.baidu.paddle.lite.demo.ocr.OcrResultModel
import com.baidu.paddle.lite.demo.ocr.Predictor
import com.baidu.paddle.lite.demo.ocr.Utils

import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONArray
import org.json.JSONObject

object PaddleOcrEngine {
  private const val TAG = "UtsBillOcr"
  private const val DEFAULT_LOCALE = "zh-CN"
  private const val MODEL_ASSET_DIR = "paddleocr/models"
  private const val LABEL_ASSET_PATH = "paddleocr/labels/ppocr_keys_v1.txt"
  private const val DET_MODEL_FILE = "det_db.nb"
  private const val REC_MODEL_FILE = "rec_crnn.nb"
  private const val CLS_MODEL_FILE = "cls.nb"
  private const val CPU_THREAD_NUM = 4
  private const val CPU_POWER_MODE = "LITE_POWER_HIGH"
  private const val DET_LONG_SIZE = 960
  private const val SCORE_THRESHOLD = 0.1f

  /**
   * Single worker thread, so queued scans run strictly one after another; the cache-file cleanup
   * in resolveImageFile relies on this.
   */
  private val singleExecutor = Executors.newSingleThreadExecutor()

  // Each new scan or cancel bumps the token; a task only reports success while its token is current
  private val activeScanToken = AtomicLong(0)

  @Volatile
  private var predictor: Predictor? = null

  @Volatile
  private var predictorReady: Boolean = false

  /**
   * Checks only that the assets are present. The Predictor is created on the first scan, so model
   * loading can still fail later.
   */
  fun isReady(context: Context): Boolean {
    return hasRequiredAssets(context)
  }

  fun cancelCurrentTask() {
    // Invalidates whichever task holds the current token. An inference that is already running is
    // not interrupted, but its result is then reported as cancelled.
    activeScanToken.incrementAndGet()
  }

  fun scanImage(
    context: Context,
    imagePath: String,
    locale: String?,
    success: (String) -> Unit,
    fail: (Int, String) -> Unit
  ) {
    val normalizedPath = imagePath.trim()
    if (normalizedPath.isEmpty()) {
      fail(-2, "缺少待识别图片路径")
      return
    }

    if (!hasRequiredAssets(context)) {
      Log.e(TAG, "scanImage aborted: required assets missing")
      fail(-1, buildMissingAssetsMessage())
      return
    }

    // Example: scan A takes token 1, and scan B takes token 2 before A starts; A then reads 2,
    // fails with 200001, and B goes ahead.
    val requestToken = activeScanToken.incrementAndGet()
    singleExecutor.execute {
      val startTime = System.currentTimeMillis()
      try {
        if (activeScanToken.get() != requestToken) {
          fail(200001, "已取消本次图片识别")
          return@execute
        }

        // Any exception from here on, such as a missing file or a failed model init, is caught
        // below and reported with code -1 and its message.
        val ready = ensurePredictor(context)
        val targetFile = resolveImageFile(context, normalizedPath)
          ?: throw IllegalStateException("待识别图片不存在")
        val bitmap = decodeBitmap(targetFile.absolutePath)
          ?: throw IllegalStateException("无法读取待识别图片")

        // Locks the same monitor as the @Synchronized ensurePredictor, so only one thread at a
        // time sets the shared Predictor's input, runs it and reads lastResults.
        synchronized(this) {
          ready.setInputImage(bitmap)
          val ok = ready.runModel(1, 0, 1)
          if (!ok) {
            throw IllegalStateException("PaddleOCR 推理失败")
          }
          val payload = buildPayload(
            models = ready.lastResults,
            locale = locale ?: DEFAULT_LOCALE,
            durationMs = System.currentTimeMillis() - startTime
          )
          // A cancel that arrives during inference discards the finished payload.
          if (activeScanToken.get() != requestToken) {
            fail(200001, "已取消本次图片识别")
            return@execute
          }
          Log.i(
            TAG,
            "scanImage success, duration=${System.currentTimeMillis() - startTime}ms"
          )
          success(payload)
        }
      } catch (throwable: Throwable) {
        Log.e(TAG, "scanImage failed: ${throwable.message}", throwable)
        fail(-1, throwable.message ?: "Android PaddleOCR 识别失败")
      }
    }
  }

  private fun resolveImageFile(context: Context, imagePath: String): File? {
    val directFile = File(imagePath)
    if (directFile.exists()) {
      return directFile
    }

    if (imagePath.startsWith("file://")) {
      val filePathFromUri = try {
        Uri.parse(imagePath).path ?: ""
      } catch (_: Throwable) {
        ""
      }
      if (filePathFromUri.isNotEmpty()) {
        val fileFromUri = File(filePathFromUri)
        if (fileFromUri.exists()) {
          return fileFromUri
        }
      }
    }

    if (imagePath.startsWith("content://") || imagePath.startsWith("file://")) {
      val uri = try {
        Uri.parse(imagePath)
      } catch (_: Throwable) {
        null
      } ?: return null

      // Copy the content into the cache so it can be decoded by path
      val suffix = guessImageSuffix(context, uri)
      // The name is timestamp-based. Scans run one at a time, so earlier copies are no longer read
      // and are deleted first.
      context.cacheDir.listFiles { file -> file.name.startsWith("bill_ocr_") }?.forEach { it.delete() }
      val targetFile = File(
        context.cacheDir,
        "bill_ocr_${System.currentTimeMillis()}$suffix"
      )
      // If openInputStream returns null, the function returns null rather than an empty file; copy
      // errors are logged and also give null.
      return try {
        context.contentResolver.openInputStream(uri)?.use { inputStream ->
          FileOutputStream(targetFile).use { outputStream ->
            inputStream.copyTo(outputStream)
          }
        } ?: return null
        targetFile
      } catch (throwable: Throwable) {
        Log.e(TAG, "resolveImageFile copy failed: ${throwable.message}", throwable)
        null
      }
    }

    return null
  }

  /**
   * Example: image/png gives .png and image/webp gives .webp, while an unknown or missing type
   * falls back to .jpg.
   */
  private fun guessImageSuffix(context: Context, uri: Uri): String {
    val mimeType = (context.contentResolver.getType(uri) ?: "").lowercase(Locale.ROOT)
    return when {
      mimeType.contains("png") -> ".png"
      mimeType.contains("webp") -> ".webp"
      else -> ".jpg"
    }
  }

  /**
   * Creates the Predictor once and reuses it. If init returns false, an exception is thrown and
   * the fields stay unchanged, so the next scan tries again.
   */
  @Synchronized
  private fun ensurePredictor(context: Context): Predictor {
    val existing = predictor
    if (existing != null && predictorReady) {
      return existing
    }

    val nextPredictor = Predictor()
    val initialized = nextPredictor.init(
      context,
      MODEL_ASSET_DIR,
      LABEL_ASSET_PATH,
      0,
      CPU_THREAD_NUM,
      CPU_POWER_MODE,
      DET_LONG_SIZE,
      SCORE_THRESHOLD
    )
    if (!initialized) {
      Log.e(TAG, "predictor init returned false")
      throw IllegalStateException("Android PaddleOCR 模型初始化失败")
    }

    predictor = nextPredictor
    predictorReady = true
    Log.i(TAG, "predictor init success")
    return nextPredictor
  }

  /**
   * Returns null only when the file cannot be decoded. If reading EXIF throws or
   * Utils.rotateBitmap returns null, the unrotated bitmap is returned.
   */
  private fun decodeBitmap(imagePath: String): Bitmap? {
    val bitmap = BitmapFactory.decodeFile(imagePath) ?: return null
    return try {
      val orientation = ExifInterface(imagePath).getAttributeInt(
        ExifInterface.TAG_ORIENTATION,
        ExifInterface.ORIENTATION_UNDEFINED
      )
      Utils.rotateBitmap(bitmap, orientation) ?: bitmap
    } catch (_: Throwable) {
      bitmap
    }
  }

  /**
   * rawText joins the non-blank labels with newlines, and lines holds the same texts. Each kept
   * result becomes one block that holds exactly one line with an empty words array, and the line
   * and block share one cornerPoints array.
   */
  private fun buildPayload(
    models: List<OcrResultModel>,
    locale: String,
    durationMs: Long
  ): String {
    val lines = JSONArray()
    val blocks = JSONArray()
    val rawTextBuilder = StringBuilder()

    models.forEach { model ->
      val lineText = model.label?.trim() ?: ""
      // Results with a null or blank label are skipped, so positions in lines and blocks can
      // differ from positions in the predictor's results.
      if (lineText.isEmpty()) {
        return@forEach
      }

      val confidence = model.confidence
      if (rawTextBuilder.isNotEmpty()) {
        rawTextBuilder.append('\n')
      }
      rawTextBuilder.append(lineText)

      lines.put(lineText)

      // Points are stored flat as x0, y0, x1, y1, ...
      val cornerPoints = JSONArray()
      val points = model.points
      var index = 0
      // Example: points [10, 20, 30, 40, 50] give (10,20) and (30,40); a trailing unpaired value
      // is ignored.
      while (index + 1 < points.size) {
        cornerPoints.put(
          JSONObject().apply {
            put("x", points[index].toFloat())
            put("y", points[index + 1].toFloat())
          }
        )
        index += 2
      }

      val line = JSONObject().apply {
        put("text", lineText)
        put("confidence", confidence.toDouble())
        put("cornerPoints", cornerPoints)
        put("words", JSONArray())
      }

      blocks.put(
        JSONObject().apply {
          put("text", lineText)
          put("confidence", confidence.toDouble())
          put("cornerPoints", cornerPoints)
          put("lines", JSONArray().put(line))
        }
      )
    }

    // durationMs runs from the start of the task, so it includes model init, file copying and
    // decoding.
    return JSONObject().apply {
      put("rawText", rawTextBuilder.toString())
      put("lines", lines)
      put("blocks", blocks)
      put("engine", "android-paddleocr-demo")
      put("locale", locale)
      put("durationMs", durationMs)
    }.toString()
  }

  private fun hasRequiredAssets(context: Context): Boolean {
    // The checks stop at the first missing asset.
    return hasAsset(context, "$MODEL_ASSET_DIR/$DET_MODEL_FILE")
      && hasAsset(context, "$MODEL_ASSET_DIR/$REC_MODEL_FILE")
      && hasAsset(context, "$MODEL_ASSET_DIR/$CLS_MODEL_FILE")
      && hasAsset(context, LABEL_ASSET_PATH)
  }

  private fun hasAsset(context: Context, assetPath: String): Boolean {
    return try {
      // Opening the stream and closing it at once shows the asset exists; any exception counts as
      // absent.
      context.assets.open(assetPath).use { true }
    } catch (_: Throwable) {
      false
    }
  }

  private fun buildMissingAssetsMessage(): String {
    // The message names the three model files under assets/paddleocr/models and the label file
    // path.
    return "Android PaddleOCR 资源不完整，请检查 assets/paddleocr/models 下的 $DET_MODEL_FILE、$REC_MODEL_FILE、$CLS_MODEL_FILE，以及 assets/$LABEL_ASSET_PATH 是否存在。"
  }
}
