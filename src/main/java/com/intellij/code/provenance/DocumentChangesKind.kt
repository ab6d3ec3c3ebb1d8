package com.intellij.code.provenance

/**
 * The origin of a document change; [aiGenerated] tells whether it was produced by an AI tool.
 */
enum class DocumentChangesKind(val aiGenerated: Boolean) {
    TYPING(false),
    PASTE(false),
    COMPLETION(false),
    REFACTORING(false),
    VCS(false),
    NEW_FILE(false),
    EXTERNAL(false),
    UNKNOWN(false),
    AI_INLINE_COMPLETION(true),
    AI_APPLY_SNIPPET(true),
    AI_CODE_GENERATION(true),
    CLAUDE_CODE_GENERATION(true),
    JUNIE_CODE_GENERATION(true),
}
