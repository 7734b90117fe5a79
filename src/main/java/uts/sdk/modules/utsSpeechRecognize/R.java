package uts.sdk.modules.utsSpeechRecognize;

public final class R {
  private R() {}
}
