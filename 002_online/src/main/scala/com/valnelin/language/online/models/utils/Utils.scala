package com.valnelin.language.online.models.utils

object Utils {
  /**
    * Parse out some not meaningfulness caracteres from a string.
    * @param text initial string
    * @param regexExpresions a list of regex expresions to be evaluated and clean from initial string
    * @return cleaned text
    */
  def parse(text: String)(regexExpresions: List[String]): Option[String] = {
    var finalCleanString = text
    // TODO: find a more perfomatic solution. Each new expresion is compile in java.util.regex.Pattern
    regexExpresions.foreach {
      expresion =>
        // Lower-casing and trimming after each pattern means later patterns run on already
        // lower-cased, trimmed text.
        finalCleanString = expresion.r.replaceAllIn(finalCleanString, "").toLowerCase().trim
    }
    // Text that ends up empty, including empty input, yields None.
    finalCleanString.length > 0 match {
      case true => Some(finalCleanString)
      case _ => None
    }
  }
}
