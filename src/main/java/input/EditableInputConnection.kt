package input

/** The framework's input connection, so a caller hands in any real one. */
typealias EditableInputConnection = android.view.inputmethod.InputConnection
