package com.intellij.code.provenance.dev.view.presenter

enum class ChangeKind {
    None,
    Idle,
    Shutdown,
    CodeChanges,
    FileTreeChanges,
}
