package fleet.frontend.code.formatter.impl

private class FormattingFailure(msg: String) : Exception(msg)
