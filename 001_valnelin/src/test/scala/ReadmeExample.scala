// The README's example of the online predictors.
import com.github.pemistahl.lingua.api.LanguageDetectorBuilder
import com.valnelin.forms.utils.json.blocks.common.Common_.Form
import com.valnelin.forms.utils.json.form.FormsReaders
import com.valnelin.language.predictor.online.configs.{PredictorAguments, jsonConfig}
import com.valnelin.language.predictor.online.{Predictor, PredictorJson, PredictorTxt}
import play.api.libs.json.Json

object ReadmeExample {
  def main(args: Array[String]): Unit = {
    // One detector, with a minimum relative distance of 0.05, is assigned to both PredictorTxt and
    // PredictorJson.
    val detector = LanguageDetectorBuilder.fromAllBuiltInLanguages().withMinimumRelativeDistance(0.05).build()
    val form = Json.parse("""{"id": "f1", "fields": [
      {"id": "q1", "type": "short_text", "title": "What is your name?"},
      {"id": "q2", "type": "short_text", "title": "How did you hear about us?"},
      {"id": "q3", "type": "short_text", "title": "¿Cómo conociste nuestra empresa?"}]}""").as[Form](FormsReaders.formReader)

    // These objects keep conf and detector in mutable fields, so both must be set before predict.
    // The first pattern strips tags and the second strips digits and the characters . & % $ #.
    PredictorTxt.conf = PredictorAguments(0.05, List("<[^>]*>", "[0-9.&%$#]"))
    PredictorTxt.languageDetector = detector
    println(PredictorTxt.predict("<b>Would you recommend us to a friend?</b>"))    // Some(ENGLISH)
    println(PredictorTxt.predict("¿Nos recomendarías a un amigo?"))                // Some(SPANISH)

    PredictorJson.conf = PredictorTxt.conf
    PredictorJson.languageDetector = detector
    // Two of the three titles are English, so the form comes out English.
    println(PredictorJson.predict(form))                                           // Some(ENGLISH)

    // Predictor builds its own detector from the config it is given, once.
    Predictor.conf = new jsonConfig {
      val threshold = 0.05
      var regexList: List[String] = List("<[^>]*>")
      val form: Form = Json.parse("""{"id": "f2", "fields": [
        {"id": "q1", "type": "short_text", "title": "¿Cuál es tu nombre completo?"}]}""").as[Form](FormsReaders.formReader)
    }
    println(Predictor.predict)                                                     // Some(SPANISH)
  }
}
