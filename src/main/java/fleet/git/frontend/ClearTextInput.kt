/*
 * Holds a private lambda that clears whatever TextInputData it is given.
 */
package fleet.git.frontend

import noria.model.components.TextInputData

private val ClearTextInput = { textInputData: TextInputData ->
  textInputData.clear()
}
