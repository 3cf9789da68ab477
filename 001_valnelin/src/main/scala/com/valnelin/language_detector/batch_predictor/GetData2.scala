/*
 * Loads the rows for language detection as an optional Spark DataFrame, picking the source by the
 * runtime type of the config. A JSON config reads text lines from S3, samples about 30% of them,
 * splits each line into an id and a text, and names the text column by granularity. A Redshift
 * config runs the configured query and keeps only the configured id, text and, at query level,
 * position columns. The load runs eagerly when the class is built, and a failed S3 read or an
 * empty Redshift result gives None.
 */
package com.valnelin.language_detector.batch_predictor

import com.valnelin.language_detector.batch_predictor.configs._
import com.valnelin.spark.redshift.GetRedshiftData
import com.valnelin.spark.session.SetSparkRedshiftContext
import com.valnelin.language_detector.batch_predictor.AuxClasses.collectTextFromForm
import org.apache.log4j.{Level, Logger}
import org.apache.spark.sql.functions._
import org.apache.spark.sql._

import scala.util.{Failure, Success, Try}

object GetData2 {
  def apply(configModel: ConfigLanguageDetector, bucket: String,
            sparkSessionVals: SetSparkRedshiftContext): Option[DataFrame] =
    // Builds an instance only to return its data, so calling apply is what triggers the load.
    new GetData2(configModel, bucket, sparkSessionVals).data
}

class GetData2(configModel: ConfigLanguageDetector,
               bucket: String, sparkSessionVals: SetSparkRedshiftContext) {

  @transient lazy val logg: Logger = Logger.getLogger(getClass.getName)
  logg.setLevel(Level.WARN)

  import sparkSessionVals.session

  val data: Option[DataFrame] = {

    configModel match {
      case detector: JsonConfigInput =>
        // The Try covers only the read call; errors raised later by sampling or the UDFs are not
        // caught here.
        val isDataAvailable = Try {
          session.read.textFile(s"s3a://${detector.inLocation}")
        }

        // first element is the id, last element is the text
        val getId =   udf { (form: collection.mutable.WrappedArray[String]) => form.head}
        // A one-element array gives the same value for id and text, and an empty array makes head
        // or last throw.
        val getText = udf { (form: collection.mutable.WrappedArray[String]) => form.last}

        isDataAvailable match {
          case Success(data) =>
            data.show()
            // Sampling without replacement at fraction 0.3 with seed 123 gives a repeatable subset
            // for the same input and partitioning; rows where extraction returned null are
            // dropped.
            val sampledForms = data
              .sample(0.3, 123L)
              .withColumn("id_plus_text", collectTextFromForm(col("value")))
              .filter("id_plus_text is not null")

            // A config subtype that matches neither case raises a MatchError.
            detector match {
              case detector: ConfigFormLevel =>
                val varsToKeep = detector.id :: "questions" :: Nil
                Some(sampledForms
                  .withColumn(detector.id, getId(col("id_plus_text")))
                  .withColumn("questions", getText(col("id_plus_text")))
                  .select(varsToKeep.head, varsToKeep.tail: _*))

              // A form has no position column; FindLanguage2 reads the text at query level as "question".
              case detector: ConfigQueryLevel =>
                val varsToKeep = detector.id :: "question" :: Nil
                Some(sampledForms
                  .withColumn(detector.id, getId(col("id_plus_text")))
                  .withColumn("question", getText(col("id_plus_text")))
                  .select(varsToKeep.head, varsToKeep.tail: _*))
            }
          case Failure(e) =>
            logg.error(s"$e")
            None
        }

      case detector: RedshiftConfigInput =>
        val output = new GetRedshiftData(detector.redshift, Some(detector.query)).data
        output match {
          case Some(output) =>
            detector match {
              case detector: ConfigFormLevel =>
                val varsToKeep = detector.id :: detector.text :: Nil
                Some(output.select(varsToKeep.head, varsToKeep.tail: _*))

              case detector: ConfigQueryLevel =>
                // Every listed name must exist in the query result, or the select fails.
                val varsToKeep = detector.id :: detector.position :: detector.text :: Nil
                Some(output.select(varsToKeep.head, varsToKeep.tail: _*))
            }
          case None => None
        }
    }
  }
}
