package fleet.frontend.code.completion
