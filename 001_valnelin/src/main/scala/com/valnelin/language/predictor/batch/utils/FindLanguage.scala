/*
 * Constructing the class runs the whole batch job. It reads data through Data, cleans each
 * question with the configured regexes and labels it with a language through the detector UDF,
 * then writes parquet to the bucket. For a query-level config it also groups rows by the
 * configured id and folds their labels into one form language with FindFormLanguage. A form-level
 * config writes only the labeled rows. A read that yields None ends the process.
 */
package com.valnelin.language.predictor.batch.utils

import com.valnelin.language.predictor.batch.configs._
import com.valnelin.language.predictor.utils.AuxClasses._
import com.valnelin.spark.session.SetSparkRedshiftContext
import org.apache.log4j.{Level, Logger}
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.SaveMode
import org.apache.spark.storage.StorageLevel

class FindLanguage(configModel: ConfigLanguageDetector, bucket: String, sparkSessionVals: SetSparkRedshiftContext, ldBcast: Broadcast[LanguageDetector], ldUdf: UserDefinedFunction) {
  @transient lazy val logg: Logger = Logger.getLogger(getClass.getName)
  logg.setLevel(Level.WARN)

  // Registers the aggregator as "formLanguage" for SQL queries; the DataFrame path below builds
  // its own instance.
  sparkSessionVals.session.sqlContext.udf.register("formLanguage",
    new FindFormLanguage(
      returnLanguageFromForm
    ))

  val dataOption: Option[DataFrame] = Data(configModel, bucket, sparkSessionVals)

  dataOption match {
    case Some(rawData) => {

      // Kept with replicated storage because rawData is counted, shown and then read again by the
      // matched branch; without it, each action would redo the read in Data.
      rawData.persist(StorageLevel.MEMORY_AND_DISK_SER_2)
      logg.info(rawData.count())
      rawData.show()

      configModel match {
        // region By question
        case levelConfig: ConfigQueryLevel => {
          // "cleanQuestion" is added first because the language UDF reads that column.
          val dataLanguageLabeledByQuestion = rawData
            .withColumn("cleanQuestion", cleanQuestion(levelConfig.regexList, cleanQuestionFunction)(col("question")))
            .withColumn("language", ldUdf.apply(col("cleanQuestion")))

          dataLanguageLabeledByQuestion.show()
          dataLanguageLabeledByQuestion.write.mode(SaveMode.Overwrite).parquet(s"s3a://$bucket/${levelConfig.outputLocationQuestions}")
          dataLanguageLabeledByQuestion.show()

          val formLanguage = new FindFormLanguage(returnLanguageFromForm)

          // Gives one row per distinct id; every language label under that id goes through
          // returnLanguageFromForm.
          val dataLanguageLabeledByForm = dataLanguageLabeledByQuestion
            .groupBy(levelConfig.id)
            .agg(formLanguage(col("language")).as("formLanguage"))

          dataLanguageLabeledByForm.show(false)
          // Persisted because the count and the write each evaluate the aggregation.
          dataLanguageLabeledByForm.persist(StorageLevel.MEMORY_AND_DISK_SER_2)
          logg.info(dataLanguageLabeledByForm.count())

          dataLanguageLabeledByForm.write.mode(SaveMode.Overwrite).parquet(s"s3a://$bucket/${levelConfig.outputLocationForm}")
        }
        //endregion

        // region By Form
        case levelConfig: ConfigFormLevel => {
          // Form-level input reads the "questions" column, not "question".
          val dataLanguageLabeledByQuestion = rawData
            .withColumn("cleanQuestion", cleanQuestion(levelConfig.regexList, cleanQuestionFunction)(col("questions")))
            .withColumn("language", ldUdf.apply(col("cleanQuestion")))
          dataLanguageLabeledByQuestion.write.mode(SaveMode.Overwrite).parquet(s"s3a://$bucket/${levelConfig.outputLocationForm}")
          dataLanguageLabeledByQuestion.show()
        }
        // endregion
      }
    }
    case None => {
      logg.error("No data read")
      // Exit status 1, so a failed read ends the run as a failure.
      sys.exit(1)
    }
  }
}
