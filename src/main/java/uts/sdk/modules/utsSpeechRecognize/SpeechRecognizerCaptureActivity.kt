/*
 * Reads speech_language and speech_prompt from the intent that started it and asks the dialog for
 * free-form recognition. It reports back to SpeechRecognizerNative through one of three calls: the
 * capture result on RESULT_OK, capture canceled on any other result code, or capture failure when
 * the dialog cannot be started.
 */
package uts.sdk.modules.utsSpeechRecognize

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent

/**
 * Opens the system speech dialog for recognition services that are not driven through
 * SpeechRecognizer directly, hands its answer to SpeechRecognizerNative and finishes.
 */
class SpeechRecognizerCaptureActivity : Activity() {
	companion object {
		/**
		 * Lets onActivityResult tell the dialog's answer apart from results for other requests.
		 */
		private const val REQUEST_CODE_SPEECH = 36001;
	}

	override fun onCreate(savedInstanceState:Bundle?) {
		super.onCreate(savedInstanceState);
		val prompt = intent.getStringExtra("speech_prompt");
		val speechIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
			putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			putExtra(RecognizerIntent.EXTRA_LANGUAGE, intent.getStringExtra("speech_language"));
			// A null or blank prompt leaves EXTRA_PROMPT out of the request.
			if (prompt != null && prompt.isNotBlank()) {
				putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
			}
		};
		// With no activity for the intent, startActivityForResult throws. The error text then goes
		// out as a capture failure and the activity finishes at once.
		try {
			startActivityForResult(speechIntent, REQUEST_CODE_SPEECH);
		} catch (error:Throwable) {
			SpeechRecognizerNative.handleCaptureFailure("启动系统语音识别界面异常: ${error.message ?: error.javaClass.simpleName}");
			finish();
		}
	}

	override fun onActivityResult(requestCode:Int, resultCode:Int, data:Intent?) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes are ignored and the activity stays open.
		if (requestCode != REQUEST_CODE_SPEECH) {
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			SpeechRecognizerNative.handleCaptureResult(data);
		} else {
			// Any result other than RESULT_OK, including RESULT_CANCELED, goes here with its data,
			// which may carry an error extra.
			SpeechRecognizerNative.handleCaptureCanceled(data);
		}
		finish();
	}
}
