// Stand-in for the maker's forms JSON library, which no registry serves: called members only.
package com.valnelin.forms.utils.json.form

import com.valnelin.forms.utils.json.blocks.common.Common_.{Field, Form}
import play.api.libs.json.{Json, Reads}

object FormsReaders {
  implicit val fieldReader: Reads[Field] = Json.reads[Field]
  implicit val formReader: Reads[Form] = Json.reads[Form]
}

object FormFunctions {
  /** The fields' titles, in order. */
  def getAllText(form: Form): List[String] = form.fields.map(_.title)

  /** One List(id, type, title) per field, in order. */
  def getAllTextAndBlockType(form: Form): List[List[String]] = form.fields.map(f => List(f.id, f.`type`, f.title))
}
