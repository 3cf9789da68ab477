// Stand-in for the maker's forms JSON library, which no registry serves: called members only.
package com.valnelin.forms.utils.json.blocks.common

object Common_ {
  case class Field(id: String, `type`: String, title: String)
  case class Form(id: String, fields: List[Field])
}
