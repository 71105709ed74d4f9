// Stand-in for the host's androidx.compose.ui.text.font package (font resolver handle).
package androidx.compose.ui.text.font

class FontFamily(val name: String) {
  class Resolver
}
