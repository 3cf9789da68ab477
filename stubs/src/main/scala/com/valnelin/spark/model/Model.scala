// Stand-in for the maker's model-config library, which no registry serves: called members only.
package com.valnelin.spark.model

import java.io.File

import com.typesafe.config.{Config, ConfigFactory}

abstract class modelConfig {
  var profile: String
  var configBucket: String
  var listOfLocalSources: List[String] = Nil
}

class Model(config: modelConfig) {
  /** The first local source that exists, parsed as Typesafe Config (HOCON); None when none exists. */
  val configFile: Option[Config] =
    config.listOfLocalSources.map(new File(_)).find(_.isFile).map(ConfigFactory.parseFile(_).resolve())
}

object Model {
  def apply(config: modelConfig): Model = new Model(config)
}
