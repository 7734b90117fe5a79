/*
 * Wraps Android speech recognition in one stateful object that runs one recognition session at a
 * time. startRecognize stores the caller's success, progress and fail callbacks. It then either
 * drives an in-process SpeechRecognizer on the UI thread or starts a separate capture activity,
 * whose outcome arrives through the internal handleCapture methods. Most terminal paths copy the
 * needed callback into a local, call destroyRecognizer to clear the recognizer, callbacks and mode
 * flag, and only then invoke it. A callback can therefore start a new session without that session
 * being wiped afterwards.
 */
package uts.sdk.modules.utsSpeechRecognize

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import io.dcloud.uts.UTSAndroid
import java.util.Locale

object SpeechRecognizerNative {
	private const val CAPTURE_ACTIVITY_CLASS = "uts.sdk.modules.utsSpeechRecognize.SpeechRecognizerCaptureActivity";
	/**
	 * Callbacks of the current session, cleared through destroyRecognizer when a session ends.
	 */
	internal var successCallback: ((String) -> Unit)? = null;
	internal var progressCallback: ((String) -> Unit)? = null;
	internal var failCallback: ((Int, String) -> Unit)? = null;
	private var recognizer: SpeechRecognizer? = null;
	/**
	 * Mode chosen at start; stop and cancel branch on it, and destroyRecognizer resets it to
	 * false.
	 */
	private var useCaptureActivity = false;

	/**
	 * Builds "prefix: detail" from the throwable's message, else its simple class name, else
	 * unknown. For example, an IllegalStateException without a message under prefix P gives "P:
	 * IllegalStateException".
	 */
	private fun formatThrowableMessage(prefix:String, throwable:Throwable?):String {
		val detail = if (throwable != null && throwable.message != null) {
			throwable.message!!;
		} else if (throwable != null) {
			throwable.javaClass.simpleName;
		} else {
			"unknown";
		};
		return "${prefix}: ${detail}";
	}

	/**
	 * Returns false when there is no current activity; otherwise the result rests only on
	 * isRecognitionAvailable, because the resolved activity is discarded.
	 */
	fun isAvailable():Boolean {
		val activity = UTSAndroid.getUniActivity();
		if (activity == null) {
			return false;
		}
		val speechIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		speechIntent.resolveActivity(activity.getPackageManager());
		return SpeechRecognizer.isRecognitionAvailable(activity);
	}

	/**
	 * Stricter than isAvailable: it also requires an activity that handles
	 * ACTION_RECOGNIZE_SPEECH, and it rejects a recognition service whose package/name contains
	 * FakeRecognitionService, compared case-insensitively.
	 */
	fun canStartRecognize():Boolean {
		val activity = UTSAndroid.getUniActivity();
		if (activity == null) {
			return false;
		}
		val packageManager = activity.getPackageManager();
		val speechIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		val serviceActivity = speechIntent.resolveActivity(packageManager);
		val resolveInfo = packageManager.resolveService(Intent("android.speech.RecognitionService"), 0);
		// With no resolvable service the literal "null" is used, which matches no substring check
		// here or in shouldUseCaptureActivity.
		val componentName = if (resolveInfo != null && resolveInfo.serviceInfo != null) {
			resolveInfo.serviceInfo.packageName + "/" + resolveInfo.serviceInfo.name;
		} else {
			"null";
		};
		val isFakeService = componentName.contains("FakeRecognitionService", true);
		return SpeechRecognizer.isRecognitionAvailable(activity) &&
			serviceActivity != null &&
			!isFakeService;
	}

	fun isUsingSystemDialog():Boolean {
		val activity = UTSAndroid.getUniActivity();
		if (activity == null) {
			return false;
		}
		return shouldUseCaptureActivity(activity);
	}

	/**
	 * Fails with -1 when there is no activity and -2 when there is no recognition service. Both
	 * happen before any state changes, so a running session is left alone.
	 */
	fun startRecognize(
		locale:String?,
		prompt:String?,
		success:(String) -> Unit,
		progress:((String) -> Unit)?,
		fail:(Int, String) -> Unit
	) {
		val activity = UTSAndroid.getUniActivity();
		if (activity == null) {
			fail(-1, "未获取到当前页面上下文");
			return;
		}
		if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
			fail(-2, "当前设备不支持系统语音识别");
			return;
		}
		// Tears down any previous session first, dropping its callbacks without invoking them.
		destroyRecognizer();
		successCallback = success;
		progressCallback = progress;
		failCallback = fail;
		useCaptureActivity = shouldUseCaptureActivity(activity);

		if (useCaptureActivity) {
			launchCaptureActivity(activity, locale, prompt, fail);
			return;
		}

		// SpeechRecognizer must be created and driven on the main thread, so the whole setup is
		// posted there.
		activity.runOnUiThread({
			try {
				recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
				recognizer?.setRecognitionListener(object : RecognitionListener {
					override fun onReadyForSpeech(params:Bundle?) {}

					override fun onBeginningOfSpeech() {}

					override fun onRmsChanged(rmsdB:Float) {}

					override fun onBufferReceived(buffer:ByteArray?) {}

					override fun onEndOfSpeech() {}

					// The service's error code is passed through unchanged, paired with the text
					// from mapErrorMessage.
					override fun onError(error:Int) {
						val fail = failCallback;
						destroyRecognizer();
						fail?.invoke(error, mapErrorMessage(error));
					}

					override fun onResults(results:Bundle?) {
						val success = successCallback
						// Only the top hypothesis is used, and whitespace-only text counts as
						// empty.
						val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim() ?: "";
						destroyRecognizer();
						if (text.isNotEmpty()) {
							success?.invoke(text)
						} else {
							fail(-3, "未识别到有效内容")
						}
					}

					// Partial hypotheses are forwarded without ending the session; empty ones are
					// dropped.
					override fun onPartialResults(partialResults:Bundle?) {
						val text = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim() ?: "";
						if (text.isNotEmpty()) {
							progressCallback?.invoke(text);
						}
					}

					override fun onEvent(eventType:Int, params:Bundle?) {}
				});

				val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
					putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
					putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
					putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.packageName);

					// A null or blank locale falls back to the device default tag, for example
					// en-US. The same value is sent as both language and preference.
					val targetLocale = if (locale == null || locale.isBlank()) {
						Locale.getDefault().toLanguageTag();
					} else {
						locale;
					};
					putExtra(RecognizerIntent.EXTRA_LANGUAGE, targetLocale);
					putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, targetLocale);
					// Millisecond hints for silence and minimum input length that shape when the
					// service ends listening.
					putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1200L);
					putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 800L);
					putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 1500L);

					if (prompt != null && prompt.isNotBlank()) {
						putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
					}
				};
				recognizer?.startListening(intent);
			} catch (error:Throwable) {
				// Failures while creating or starting the recognizer are reported as -4 with the
				// throwable detail.
				val fail = failCallback;
				destroyRecognizer();
				fail?.invoke(-4, formatThrowableMessage("启动系统语音识别异常", error));
			};
		});
	}

	/**
	 * Capture mode has nothing to stop here. Otherwise stopListening asks the service to finish,
	 * and the listener's onResults or onError then ends the session; if stopping throws, the
	 * session is destroyed with no callback.
	 */
	fun stopRecognize() {
		if (useCaptureActivity) {
			return;
		}
		val activity = UTSAndroid.getUniActivity();
		if (activity != null) {
			activity.runOnUiThread({
				try {
					recognizer?.stopListening();
				} catch (e:Throwable) {
					destroyRecognizer();
				};
			});
			return;
		}
		try {
			recognizer?.stopListening();
		} catch (e:Throwable) {
			destroyRecognizer();
		};
	}

	/**
	 * Unlike stop, cancel ends the session at once; in capture mode it reports 200001 directly.
	 */
	fun cancelRecognize() {
		if (useCaptureActivity) {
			val fail = failCallback;
			destroyRecognizer();
			fail?.invoke(200001, "用户取消语音识别");
			return;
		}
		val activity = UTSAndroid.getUniActivity();
		if (activity != null) {
			activity.runOnUiThread({
				try {
					recognizer?.cancel();
				} catch (e:Throwable) {}
				// Runs even when cancel threw, so the session state is still cleared.
				destroyRecognizer();
			});
			return;
		}
		try {
			recognizer?.cancel();
		} catch (e:Throwable) {};
		destroyRecognizer();
	}

	/**
	 * Detaches the listener before destroy so no late callback reaches a discarded session, then
	 * resets every piece of shared state.
	 */
	internal fun destroyRecognizer() {
		recognizer?.setRecognitionListener(null);
		recognizer?.destroy();
		recognizer = null;
		successCallback = null;
		progressCallback = null;
		failCallback = null;
		useCaptureActivity = false;
	}

	internal fun handleCaptureResult(data:Intent?) {
		val success = successCallback;
		val fail = failCallback;
		// Keeps the first trimmed entry of the capture result list; an empty or missing list
		// yields -3.
		val text = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.trim() ?: "";
		destroyRecognizer();
		if (text.isNotEmpty()) {
			success?.invoke(text);
		} else {
			fail?.invoke(-3, "未识别到有效内容");
		}
	}

	internal fun handleCaptureCanceled(data:Intent?) {
		val fail = failCallback;
		// A nonzero error extra is mapped like a recognizer error; zero or a missing extra is
		// treated as a user cancel, 200001.
		val error = data?.getExtras()?.getInt("error", 0) ?: 0;
		destroyRecognizer();
		if (error != 0) {
			fail?.invoke(error, mapErrorMessage(error));
		} else {
			fail?.invoke(200001, "用户取消语音识别");
		}
	}

	internal fun handleCaptureFailure(message:String) {
		val fail = failCallback;
		destroyRecognizer();
		fail?.invoke(-4, message);
	}

	// Baidu recognition services are driven through the capture activity instead of a direct SpeechRecognizer.
	private fun shouldUseCaptureActivity(activity:Activity):Boolean {
		// Chooses capture mode when the default recognition service's package/name contains the
		// checked substring, compared case-insensitively.
		val resolveInfo = activity.getPackageManager().resolveService(Intent("android.speech.RecognitionService"), 0);
		val componentName = if (resolveInfo != null && resolveInfo.serviceInfo != null) {
			resolveInfo.serviceInfo.packageName + "/" + resolveInfo.serviceInfo.name;
		} else {
			"null";
		};
		return componentName.contains("baidu", true);
	}

	private fun launchCaptureActivity(
		activity:Activity,
		locale:String?,
		prompt:String?,
		fail:(Int, String) -> Unit
	) {
		try {
			val captureIntent = Intent().apply {
				setComponent(ComponentName(activity.packageName, CAPTURE_ACTIVITY_CLASS));
				// Unlike the direct path, only a null locale falls back, to zh-CN; a blank string
				// is passed on as is.
				putExtra("speech_language", locale ?: "zh-CN");
				putExtra("speech_prompt", prompt ?: "");
			};
			// Returning here only means the activity was launched; the result arrives later
			// through the handleCapture methods.
			activity.startActivity(captureIntent);
		} catch (error:Throwable) {
			destroyRecognizer();
			fail(-4, formatThrowableMessage("启动系统语音识别界面异常", error));
		}
	}

	/**
	 * Both network errors share one message, and any other code gets the generic text.
	 */
	internal fun mapErrorMessage(error:Int):String {
		return when (error) {
			SpeechRecognizer.ERROR_AUDIO -> "录音异常，请稍后重试";
			SpeechRecognizer.ERROR_CLIENT -> "语音识别已取消";
			SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "缺少麦克风权限";
			SpeechRecognizer.ERROR_NETWORK -> "语音识别网络超时，请重试";
			SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "语音识别网络超时，请重试";
			SpeechRecognizer.ERROR_NO_MATCH -> "未识别到有效内容";
			SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "语音识别服务正忙，请稍后重试";
			SpeechRecognizer.ERROR_SERVER -> "语音识别服务异常";
			SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "未检测到说话内容";
			else -> "语音识别失败";
		}
	}
}
