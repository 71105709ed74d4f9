// Stand-in for the host's noria.model.components package (text input contents).
package noria.model.components

data class TextInputData(val content: String) {
  fun clear(): TextInputData = copy(content = "")
}
