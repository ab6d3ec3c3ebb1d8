// Stand-in for the IntelliJ Platform: the stand-in IDE main, which loads META-INF/plugin.xml through the stand-in
// and lets a person run every job. Arguments: <git repository> <file in it>...
package com.intellij.idea

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowImpl
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.nio.file.Path
import javax.swing.JFrame
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.event.MenuEvent
import javax.swing.event.MenuListener
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    require(args.isNotEmpty()) { "Arguments: <git repository> <file in it>..." }
    val project = ProjectManager.getInstance().openProject(Path.of(args[0]))
    val files = args.drop(1).map { LocalFileSystem.getInstance().findFileByPath(it) ?: error("No file $it") }
    SwingUtilities.invokeLater { StandInIde(project, files).frame.isVisible = true }
}

private class StandInIde(val project: Project, files: List<VirtualFile>) {
    val frame = JFrame(project.name)
    val tabs = JTabbedPane()
    val tabFiles = mutableListOf<VirtualFile>()

    init {
        files.forEach(::openEditor)
        FileEditorManager.getInstance(project).onOpen = { file ->
            SwingUtilities.invokeLater {
                val text = FileDocumentManager.getInstance().getDocument(file)?.text ?: ""
                // Files opened after start, such as reports, get a read-only text area with no
                // editor or document listener. This is unlike the platform, where an opened text
                // file gets an editable editor.
                addTab(file, JTextArea(text).apply { isEditable = false })
            }
        }
        val toolWindows = JTabbedPane()
        for (d in PluginDescriptorLoader.toolWindows) {
            val factory = PluginDescriptorLoader.newInstance(d.factoryClass) as ToolWindowFactory
            if (!factory.shouldBeAvailable(project)) continue
            val window = ToolWindowImpl(d.id, project)
            factory.createToolWindowContent(project, window)
            window.contentManager.contents.forEach { toolWindows.addTab(it.displayName.ifEmpty { d.id }, it.component) }
        }
        frame.jMenuBar = JMenuBar().apply { add(toolsMenu()) }
        frame.contentPane.add(if (toolWindows.tabCount == 0) tabs else JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabs, toolWindows).apply { resizeWeight = 0.4 })
        frame.defaultCloseOperation = JFrame.DO_NOTHING_ON_CLOSE
        frame.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) {
                EditorFactory.getInstance().allEditors.filter { it.project === project }.forEach(EditorFactory.getInstance()::releaseEditor)
                ProjectManager.getInstance().closeProject(project)
                exitProcess(0)
            }
        })
        frame.setSize(1400, 800)
    }

    fun addTab(file: VirtualFile, area: JTextArea) {
        tabFiles += file
        tabs.addTab(file.name, JScrollPane(area))
        tabs.selectedIndex = tabs.tabCount - 1
    }

    /** An editor of the file's document: keys are applied to the document in commands, the area shows its text. */
    fun openEditor(file: VirtualFile) {
        val document = FileDocumentManager.getInstance().getDocument(file)!!
        EditorFactory.getInstance().createEditor(document, project)
        val area = JTextArea(document.text)
        document.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                val caret = area.caretPosition
                area.text = document.text
                area.caretPosition = caret.coerceAtMost(document.textLength)
            }
        }, project)
        area.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                val start = area.selectionStart
                val end = area.selectionEnd
                val ctrl = e.isControlDown
                when {
                    e.keyCode == KeyEvent.VK_BACK_SPACE -> edit(document, area, "Typing", if (start < end) start else maxOf(start - 1, 0), end, "")
                    e.keyCode == KeyEvent.VK_DELETE -> edit(document, area, "Typing", start, if (start < end) end else minOf(end + 1, document.textLength), "")
                    e.keyCode == KeyEvent.VK_ENTER -> edit(document, area, "Typing", start, end, "\n")
                    e.keyCode == KeyEvent.VK_TAB -> edit(document, area, "Typing", start, end, "\t")
                    ctrl && e.keyCode == KeyEvent.VK_V -> {
                        val text = Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String ?: ""
                        edit(document, area, "Paste", start, end, text)
                    }
                    ctrl && e.keyCode == KeyEvent.VK_X -> {
                        if (start < end) Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(area.selectedText), null)
                        edit(document, area, "Cut", start, end, "")
                    }
                    else -> return
                }
                e.consume()
            }

            override fun keyTyped(e: KeyEvent) {
                val c = e.keyChar
                if (c >= ' ' && c != '\u007f' && !e.isControlDown && !e.isAltDown) {
                    edit(document, area, "Typing", area.selectionStart, area.selectionEnd, c.toString())
                }
                e.consume()
            }
        })
        addTab(file, area)
    }

    fun edit(document: Document, area: JTextArea, command: String, start: Int, end: Int, text: String) {
        if (start == end && text.isEmpty()) return
        CommandProcessor.getInstance().executeCommand(project, { document.replaceString(start, end, text) }, command, null)
        area.caretPosition = start + text.length
    }

    fun event(presentation: Presentation) =
        AnActionEvent(project, mapOf(CommonDataKeys.VIRTUAL_FILE to tabFiles.getOrNull(tabs.selectedIndex)), presentation)

    /** Tools: a submenu per action group of plugin.xml, its items updated by the actions when the menu opens. */
    fun toolsMenu(): JMenu {
        val tools = JMenu("Tools")
        val updates = mutableListOf<() -> Unit>()
        for (g in PluginDescriptorLoader.actionGroups) {
            val group = PluginDescriptorLoader.newInstance(g.className) as AnAction
            val submenu = JMenu(g.text)
            tools.add(submenu)
            updates += { submenu.update(group, g.text) }
            for (a in g.actions) {
                val action = PluginDescriptorLoader.newInstance(a.className) as AnAction
                val item = JMenuItem(a.text)
                item.addActionListener { action.actionPerformed(event(Presentation(a.text))) }
                submenu.add(item)
                updates += { item.update(action, a.text) }
            }
        }
        tools.addMenuListener(object : MenuListener {
            override fun menuSelected(e: MenuEvent) = updates.forEach { it() }
            override fun menuDeselected(e: MenuEvent) {}
            override fun menuCanceled(e: MenuEvent) {}
        })
        return tools
    }

    fun JMenuItem.update(action: AnAction, text: String) {
        val e = event(Presentation(text))
        action.update(e)
        isVisible = e.presentation.isVisible
        isEnabled = e.presentation.isEnabled
        this.text = e.presentation.text ?: text
    }
}
