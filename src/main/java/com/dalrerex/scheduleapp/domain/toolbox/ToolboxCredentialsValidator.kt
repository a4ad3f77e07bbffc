/*
 * Normalizes and checks toolbox login input: the mechanic ID is trimmed and uppercased, then must
 * be one to three letters followed by two to five digits, and the PIN is trimmed and must be
 * exactly four digits.
 */
package com.dalrerex.scheduleapp.domain.toolbox

object ToolboxCredentialsValidator {
  private val mechanicIdPattern = Regex("^[A-Z]{1,3}[0-9]{2,5}$")
  private val pinPattern = Regex("^[0-9]{4}$")

  fun normalizeMechanicId(value: String): String = value.trim().uppercase()

  fun isMechanicIdValid(value: String): Boolean {
    return mechanicIdPattern.matches(normalizeMechanicId(value))
  }

  fun isPinValid(value: String): Boolean {
    return pinPattern.matches(value.trim())
  }

  fun normalizedOrNull(
    mechanicId: String,
    pin: String
  ): ToolboxCredentials? {
    val normalizedId = normalizeMechanicId(mechanicId)
    val normalizedPin = pin.trim()
    // Null means either field failed, without saying which one.
    return if (isMechanicIdValid(normalizedId) && isPinValid(normalizedPin)) {
      ToolboxCredentials(
        mechanicId = normalizedId,
        pin = normalizedPin
      )
    } else {
      null
    }
  }
}
