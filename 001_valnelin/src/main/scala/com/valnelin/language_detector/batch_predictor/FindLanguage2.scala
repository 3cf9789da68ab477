/*
 * Runs a whole batch job as soon as the class is built: it loads input through GetData2, strips
 * each question text with three regexes, labels its language with the detector UDF and writes
 * parquet files to the bucket. The type of the config picks the path. A query-level config also
 * reduces the labels to one language per id and writes that as a second dataset. A form-level
 * config writes only the labelled questions. Having no input stops the process.
 */
package com.valnelin.language_detector.batch_predictor

import com.valnelin.language_detector.batch_predictor.AuxClasses.{cleanQuestion, FindFormLanguage}
import com.valnelin.language_detector.batch_predictor.configs.{ConfigFormLevel, ConfigLanguageDetector, ConfigQueryLevel}
import com.valnelin.spark.session.SetSparkRedshiftContext
import org.apache.log4j.{Level, Logger}
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{SaveMode, functions}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.storage.StorageLevel
import scala.util.matching.Regex

class FindLanguage2(configModel : ConfigLanguageDetector,
                   bucket : String ,
                   sparkSessionVals : SetSparkRedshiftContext,
                   ldBcast : Broadcast[AuxClasses.LanguageDetector],
                   ldUdf : UserDefinedFunction) {

  @transient lazy val logg: Logger = Logger.getLogger(getClass.getName)
  logg.setLevel(Level.WARN)

  // Registers the aggregate under the SQL name formLanguage for SQL on this session, while the
  // query-level path below calls its own instance directly.
  sparkSessionVals.session.sqlContext.udf.register("formLanguage", new AuxClasses.FindFormLanguage)

  val dataOption =  GetData2(configModel,bucket,sparkSessionVals)

  /**
   * The patterns match HTML-like tags, digits and the characters . & % $ #, and URLs with the
   * listed schemes; cleanQuestion gets all three before detection.
   */
  val cleaningString: List[Regex] = List("""<[^>]*>""".r, """[0-9.&%$#]""".r, """((https?|ftp|gopher|telnet|file|wwww):((//)|(\\))+[\w\d:#@%/;$()~_?\+-=\\\.&]*)""".r)
  dataOption match {
    case Some(rawData) => {
      // Persisted because rawData feeds a count, a show and the labelling; the count just below is
      // the first action, so it fills the cache.
      rawData.persist(StorageLevel.MEMORY_AND_DISK_SER_2)
      logg.info(rawData.count())

      rawData.show()

      configModel match {
        case configQueryL: ConfigQueryLevel => {

          // Query-level rows hold one question each in column question, and the cleaned text in
          // cleanQuestion is what the detector reads.
          val dataLanguageLabeledByQuestion = rawData.withColumn("cleanQuestion", cleanQuestion(cleaningString)(col("question")))
            .withColumn(colName = "language", ldUdf(functions.col("cleanQuestion")))
          dataLanguageLabeledByQuestion.show()

          dataLanguageLabeledByQuestion.write.mode(SaveMode.Overwrite)
            .parquet(s"s3a://$bucket/${configQueryL.outputLocationQuestions}")

          dataLanguageLabeledByQuestion.show()
          val formLanguage = new FindFormLanguage
          // Groups the labelled rows by the column named in the config's id and folds each group's
          // language values into one formLanguage value per id.
          val dataLanguageLabeledByForm = dataLanguageLabeledByQuestion.groupBy(configQueryL.id)
                                                                       .agg(formLanguage(col("language")).as("formLanguage"))

          dataLanguageLabeledByForm.show(false)
          // Persisting and then counting computes the aggregate once before the write reuses it.
          dataLanguageLabeledByForm.persist(StorageLevel.MEMORY_AND_DISK_SER_2)
          logg.info(dataLanguageLabeledByForm.count())

          dataLanguageLabeledByForm.write.mode(SaveMode.Overwrite)
                                         .parquet(s"s3a://$bucket/${configQueryL.outputLocationForm}")

        }
        case configFormL: ConfigFormLevel => {
          // Form-level rows read column questions, and only these labelled rows are written, to
          // outputLocationForm.
          val dataLanguageLabeledByQuestion = rawData.withColumn("cleanQuestion", cleanQuestion(cleaningString)(col("questions")))
            .withColumn(colName = "language", ldUdf(functions.col("cleanQuestion")))
          dataLanguageLabeledByQuestion.write.mode(SaveMode.Overwrite)
            .parquet(s"s3a://$bucket/${configFormL.outputLocationForm}")

          dataLanguageLabeledByQuestion.show()

        }
      }
    }
    case None => {
      logg.error("No data read")
      // Exit status 1, so missing input ends the job as a failure.
      sys.exit(1)
    }
  }

}
