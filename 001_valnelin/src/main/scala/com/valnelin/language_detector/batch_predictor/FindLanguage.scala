/*
 * Runs a batch language-labelling job entirely inside the constructor, so creating a FindLanguage
 * executes it. It reads at most 10,000 non-null form questions through GetData, cleans each
 * question with regexes and tags it using a broadcast LanguageDetector. It writes the per-question
 * result as parquet to the bucket. It then folds the labels per group with FindFormLanguage and
 * writes the per-form result. Both output paths and the kept columns come from the
 * sourceDataRedshift config block.
 */
package com.valnelin.language_detector.batch_predictor

import com.typesafe.config.Config
import com.valnelin.language_detector.batch_predictor.AuxClasses.{LanguageDetector, cleanQuestion}
import com.valnelin.spark.redshift.redshiftConfig
import com.valnelin.spark.session.SetSparkRedshiftContext
import org.apache.log4j.{Level, Logger}
import org.apache.spark.sql.{DataFrame, SaveMode}
import org.apache.spark.sql.functions.{col, udf}
import org.apache.spark.storage.StorageLevel
import scala.collection.JavaConverters._

class FindLanguage(configModel: Option[Config], bucket:String,redshift : redshiftConfig,
                   sparkSessionVals: SetSparkRedshiftContext) {

  @transient lazy val logg = Logger.getLogger(getClass.getName)
  // At WARN level, the logg.info calls below print nothing, but their count() calls still run as
  // Spark actions.
  logg.setLevel(Level.WARN)

  /**
   * 1st : We get the data using the conf and after that with the labeled data we predict and generate two datasets
   * the first one contains the languages for each question and the second one contains the language by form
   */

  sparkSessionVals.session.sqlContext.udf.register("formLanguage", new AuxClasses.FindFormLanguage())
  val questionsQuery =
    s"""SELECT form_id, trim(question) as question , position FROM rpt.form_questions where question is not null  limit 10000 """.stripMargin

  val data: Option[DataFrame] = GetData(configModel, bucket, Some(redshift),Some(questionsQuery), sparkSessionVals).readData

  (data, configModel) match {
    case (Some(data), Some(conf)) => {
      // Cached because the input feeds count, show and every later action on the labelled frames;
      // those frames are not cached, so the UDF reruns from this cache on each action.
      data.persist(StorageLevel.MEMORY_AND_DISK_SER_2)
      logg.info(data.count())
      data.show()
      val languageDetector = LanguageDetector(0.05)
      // Broadcasting sends one detector copy to each executor instead of serialising it into every
      // task closure.
      val ldBcast = sparkSessionVals.session.sparkContext.broadcast(languageDetector)
      val ldUdf = udf { text: String => ldBcast.value.detectLanguagesOf(List(text).asJava) }

      // The patterns cover HTML tags, digits with the characters . & % $ #, and URL-like strings.
      val cleaningString = List("<[^>]*>".r,
        "[0-9.&%$#]".r,
        "((https?|ftp|gopher|telnet|file|wwww):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)".r)

      val dataLanguageLabeledByQuestion = data
        .withColumn("cleanQuestion", cleanQuestion(cleaningString)(col("question")))
        .withColumn("language", ldUdf(col("cleanQuestion")))

      val columnsToKeepLabeledByQuestion = conf.getConfig("sourceDataRedshift").getStringList("columnsToKeep").asScala.toList

      // Every name in columnsToKeep must exist on the labelled frame, and Overwrite replaces any
      // earlier output at that path.
      dataLanguageLabeledByQuestion.select("language", columnsToKeepLabeledByQuestion: _*).write
        .mode(SaveMode.Overwrite)
        .parquet("s3a://"+bucket+"/" + conf.getConfig("sourceDataRedshift").getString("locationQuestions"))
      dataLanguageLabeledByQuestion.show()

      val formLanguage = new AuxClasses.FindFormLanguage()
      val groupVariable = conf.getConfig("sourceDataRedshift").getString("groupVariable")
      // The final select reads form_id, so groupVariable must name that column.
      val dataLanguageLabeledByForm = dataLanguageLabeledByQuestion
          .select(groupVariable, "language")
          .groupBy(groupVariable)
          .agg(formLanguage(col("language")).as("formLanguage"))

      dataLanguageLabeledByForm.show(false)
      val columnsToKeep = conf.getConfig("sourceDataRedshift").getStringList("columnsToKeep").asScala.toList
      // Persisting and then counting materialises the grouped result before it is written.
      dataLanguageLabeledByForm.persist(StorageLevel.MEMORY_AND_DISK_SER_2)
      logg.info(dataLanguageLabeledByForm.count())

      dataLanguageLabeledByForm
        .select("formLanguage", "form_id").write
        .mode(SaveMode.Overwrite)
        .parquet("s3a://"+bucket+"/" + conf.getConfig("sourceDataRedshift").getString("locationForm"))

    }
    // Missing data or config is logged and ends the job with exit status 1; nothing is written.
    case (None, _) | (_, None) =>  logg.error("Data not retrieved , exiting now"); sys.exit(1)
  }
}
