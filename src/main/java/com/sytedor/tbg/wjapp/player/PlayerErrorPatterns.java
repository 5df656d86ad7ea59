/*
 * Shared text patterns for classifying player error messages: a regex for HTTP error status codes
 * and three keyword lists for parser, source or network, and decoder failures. Every keyword entry
 * is lowercase.
 */
package com.sytedor.tbg.wjapp.player;

import kotlin.collections.CollectionsKt;
import java.util.List;
import kotlin.text.Regex;

public abstract class PlayerErrorPatterns {
  public static final Regex HTTP_ERROR_CODE_PATTERN;
  public static final List PARSER_FAILURE_KEYWORDS;
  public static final List SOURCE_ERROR_KEYWORDS;
  public static final List DECODER_ERROR_KEYWORDS;

  static {
    // Word boundaries keep matches whole: 503 and 404 match, while 405 and 4041 do not.
    Regex httpPattern = new Regex("\\b(400|401|402|403|404|410|5\\d\\d)\\b");
    HTTP_ERROR_CODE_PATTERN = httpPattern;
    PARSER_FAILURE_KEYWORDS = CollectionsKt.listOf(new String[]{"parserexception", "unrecognizedinputformatexception", "filenotfound"});
    SOURCE_ERROR_KEYWORDS = CollectionsKt.listOf(new String[]{"source error", "httpdatasource", "invalid response code", "response code:", "cleartext http traffic", "unknownhostexception", "connectexception", "socketexception", "timeout", "timed out", "network", "ioexception", "behindlivewindow", "error_code_io", "io_network", "io_bad_http_status", "parsing", "manifest"});
    // Entries range from generic phrases to specific codec and renderer names, and some overlap,
    // such as one phrase contained inside a longer one.
    DECODER_ERROR_KEYWORDS = CollectionsKt.listOf(new String[]{"no_exceeds_capabilities", "format exceeds selected codec", "exceeds selected codec", "codec.profilelevel", "nosupport [codec", "decoder failed", "decoding failed", "error_code_decoding", "decoderinitializationexception", "decoder initialization", "decoder init", "mediacodecvideorenderer", "mediacodecrenderer", "video codec error", "softavcdec", "avc1.6e002a", "unsupported profile", "unsupported codec"});
  }
}
