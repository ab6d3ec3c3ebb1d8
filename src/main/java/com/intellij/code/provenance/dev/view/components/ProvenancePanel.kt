package com.intellij.code.provenance.dev.view.components

import com.intellij.code.provenance.core.events.storage.ProvenanceStorage
import com.intellij.code.provenance.dev.ProvenanceDevBundle
import com.intellij.code.provenance.dev.ProvenanceDevRegistry
import com.intellij.code.provenance.dev.view.ProvenanceListener
import com.intellij.code.provenance.dev.view.ProvenanceViewService
import com.intellij.code.provenance.dev.view.dblookup.DatabaseLookupPanel
import com.intellij.code.provenance.dev.view.presenter.ChangeDetails
import com.intellij.code.provenance.dev.view.presenter.ChangeKind
import com.intellij.code.provenance.dev.view.presenter.ChangePresenter
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.wm.ToolWindow
import com.intellij.platform.util.coroutines.flow.throttle
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.JBColor
import com.intellij.ui.JBSplitter
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTabbedPane
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JPopupMenu
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.receiveAsFlow

class ProvenancePanel(private val project: Project, val toolWindow: ToolWindow) : JPanel(), ProvenanceListener, Disposable {
    internal val service = ProvenanceViewService.getInstance(project)
    private val propertiesComponent = PropertiesComponent.getInstance(project)
    private val detailsPanel = JPanel(BorderLayout())
    private val innerContentPanel = JPanel(BorderLayout())
    /**
     * CONFLATED keeps at most one pending request, so a burst of triggers collapses into a single
     * reload instead of queueing one reload per event.
     */
    private val updateChannel = Channel<Unit>(Channel.CONFLATED)
    /**
     * UNLIMITED capacity means trySend never fails for lack of room, so every loading flag is
     * delivered until the channel is closed.
     */
    internal val loadingChannel = Channel<Boolean>(Channel.UNLIMITED)
    private val loadingIcon = AnimatedIcon.Default()
    internal val loadingLabel = JBLabel(loadingIcon)

    /**
     * The selected kinds of changes, restored from the properties component.
     */
    internal val selectedKinds = mutableSetOf<ChangeKind>().apply {
        // Saved names that match no current ChangeKind and empty pieces from stray commas are
        // dropped. For example, "CodeChanges,,Unknown" restores only CodeChanges.
        val savedKinds = propertiesComponent.getValue(SELECTED_KINDS_PROPERTY)
        if (savedKinds != null) {
            this.addAll(
                savedKinds.split(",")
                    .filter { it.isNotEmpty() }
                    .map { kindName ->
                        ChangeKind.entries.find { it.name == kindName }
                    }
                    .filterNotNull()
            )
        }
        // If nothing valid was restored, CodeChanges is the default. A saved empty selection
        // written after unchecking everything also comes back as CodeChanges.
        if (this.isEmpty()) {
            this.add(ChangeKind.CodeChanges)
        }
    }
    private val myProvenanceTree = ProvenanceTree()

    init {
        layout = BorderLayout()

        val buttonPanel = JPanel(BorderLayout()).apply {
            val innerPanel = JPanel(FlowLayout(FlowLayout.LEFT))
            innerPanel.add(createFilterByKindDropdown())
            add(innerPanel, BorderLayout.WEST)

            val rightPanel = JPanel(FlowLayout(FlowLayout.RIGHT))
            rightPanel.add(loadingLabel)
            loadingLabel.isVisible = false
            add(rightPanel, BorderLayout.EAST)
        }

        add(buttonPanel, BorderLayout.NORTH)

        detailsPanel.border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, JBColor.border()),
            JBUI.Borders.empty(10)
        )
        detailsPanel.isVisible = false
        val detailsScrollPane = JBScrollPane(detailsPanel)

        // The vertical splitter places the tree on top with 70% of the height and the details
        // below.
        val splitPane = JBSplitter(true, 0.7f)
        splitPane.firstComponent = myProvenanceTree.component
        splitPane.secondComponent = detailsScrollPane
        splitPane.isOpaque = false

        // Create tabbed pane
        val tabbedPane = JBTabbedPane().apply {
            addTab(ProvenanceDevBundle.message("provenance.dev.panel.tab.tree"), splitPane)

            // Add the list tab
            val flatListPanel = createFlatListPanel()
            addTab(ProvenanceDevBundle.message("provenance.dev.panel.tab.list"), flatListPanel)

            // Add the database lookup tab
            val databaseLookupPanel = DatabaseLookupPanel(project)
            // The lookup panel is disposed together with this panel.
            Disposer.register(this@ProvenancePanel, databaseLookupPanel)
            addTab(ProvenanceDevBundle.message("provenance.dev.panel.tab.database"), databaseLookupPanel)
        }

        // Wrap the tabbed pane in the content panel
        if (internalUIEnabled) {
            innerContentPanel.add(CurrentStatePanel(project).also { Disposer.register(this, it) }, BorderLayout.NORTH)
        }
        innerContentPanel.add(tabbedPane, BorderLayout.CENTER)
        add(innerContentPanel, BorderLayout.CENTER)

        // Register as a listener to the service
        service.addListener(this)

        setupUpdateChannel()
        border = JBUI.Borders.empty(10)

        // Add a listener to the tree selection
        myProvenanceTree.addTreeSelectionListener { presenter ->
            toggleDetails(presenter)
        }
    }

    /**
     * Saves the selected kinds to the properties component.
     */
    private fun saveSelectedKinds() {
        // Names are stored comma-joined, which is the format the restore logic splits on.
        val kindNames = selectedKinds.joinToString(",") { it.name }
        propertiesComponent.setValue(SELECTED_KINDS_PROPERTY, kindNames)
    }

    override fun onEntriesChanged() {
        myProvenanceTree.update(service)
    }

    override fun dispose() {
        // Remove the listener when the panel is disposed
        service.removeListener(this)

        // Close the channels
        updateChannel.close()
        // Closing both channels ends the two collectors started in setupUpdateChannel.
        loadingChannel.close()
    }

    private fun setupUpdateChannel() {
        service.scope.launch {
            // consumeAsFlow may be collected only once, and closing the channel in dispose ends
            // this collection.
            loadingChannel.consumeAsFlow().collect(ProvenancePanelSetupUpdateChannelLoadingClosure(this@ProvenancePanel))
        }

        service.scope.launch {
            // The registry value is multiplied by 1000 for throttle, so a value of 2 gives a 2000
            // window between reloads.
            updateChannel.receiveAsFlow()
                .throttle(ProvenanceDevRegistry.storageUITimeout * 1000L)
                .collect(ProvenancePanelSetupUpdateChannelReloadClosure(this@ProvenancePanel))
        }

        // Add a VFS listener to update the tree when files change
        val connection = project.messageBus.connect(this)
        connection.subscribe(VirtualFileManager.VFS_CHANGES,
            object : BulkFileListener {
                override fun after(events: MutableList<out VFileEvent>) {
                    if (events.isNotEmpty()) {
                        triggerUpdate()
                    }
                }
            }
        )

        val onSaveJob = service.scope.launch {
            ProvenanceStorage.getInstance(project).onSave.collect(ProvenancePanelSetupUpdateChannelOnSaveClosure(this@ProvenancePanel))
        }

        val onFlushJob = service.scope.launch {
            ProvenanceStorage.getInstance(project).onFlush.collect(ProvenancePanelSetupUpdateChannelOnFlushClosure(this@ProvenancePanel))
        }
        // The storage flows are not ended by closing this panel's channels, so both collecting
        // jobs are cancelled explicitly when the panel is disposed.
        Disposer.register(this) { onSaveJob.cancel(); onFlushJob.cancel() }

        // Initial update
        triggerUpdate()
    }

    internal fun triggerUpdate() {
        // The loading flag is sent before the reload request so the indicator can be updated
        // before the throttled reload runs. Both trySend results are ignored; after dispose the
        // channels are closed and these sends fail without effect.
        loadingChannel.trySend(true)
        updateChannel.trySend(Unit)
    }

    private fun toggleDetails(presenter: ChangeDetails) {
        // Old content is removed first so the details area never holds more than one component.
        detailsPanel.removeAll()

        val details = presenter.getDetails(project)
        if (details != null) {
            // Add the details panel
            detailsPanel.add(details, BorderLayout.CENTER)
            detailsPanel.isVisible = true
        } else {
            // A presenter without details hides the area instead of leaving the previous content
            // visible.
            detailsPanel.isVisible = false
        }

        // The component hierarchy changed, so layout must be recomputed before repainting.
        revalidate()
        repaint()
    }

    /**
     * Creates a dropdown panel with checkboxes for filtering changes by kind.
     * @return A panel containing the filter dropdown
     */
    private fun createFilterByKindDropdown(): JPanel {
        val filterPanel = JPanel(BorderLayout()).apply {
            border = JBUI.Borders.empty(0, 5)
        }

        val label = JBLabel(ProvenanceDevBundle.message("provenance.dev.panel.filter.label"))
        filterPanel.add(label, BorderLayout.WEST)

        val dropdownButton = JButton(ProvenanceDevBundle.message("provenance.dev.panel.filter.button"))

        dropdownButton.addActionListener {
            // The popup is rebuilt on every click, so each checkbox reflects selectedKinds at the
            // moment it opens.
            val popupMenu = JPopupMenu()

            val selectAllCheckBox = JBCheckBox(ProvenanceDevBundle.message("provenance.dev.panel.filter.select.all"))
            // Select all starts checked only when every kind is selected.
            selectAllCheckBox.isSelected = selectedKinds.size == ChangeKind.entries.size
            selectAllCheckBox.addItemListener { e ->
                val isSelected = e.stateChange == java.awt.event.ItemEvent.SELECTED
                if (isSelected) {
                    selectedKinds.addAll(ChangeKind.entries)
                }
                else {
                    // Unchecking select all empties the selection, and that empty set is saved
                    // as-is.
                    selectedKinds.clear()
                }
                saveSelectedKinds()
                triggerUpdate()
            }

            val selectAllPanel = JPanel(BorderLayout())
            selectAllPanel.add(selectAllCheckBox, BorderLayout.WEST)
            popupMenu.add(selectAllPanel)
            popupMenu.addSeparator()

            ChangeKind.entries.forEach { kind ->
                val kindLabel = kind.name
                val kindCheckBox = JBCheckBox(kindLabel)
                kindCheckBox.isSelected = selectedKinds.contains(kind)
                kindCheckBox.addItemListener { e ->
                    val isSelected = e.stateChange == java.awt.event.ItemEvent.SELECTED
                    if (isSelected) {
                        selectedKinds.add(kind)
                    } else {
                        selectedKinds.remove(kind)
                    }
                    saveSelectedKinds()
                    triggerUpdate()
                }

                val kindPanel = JPanel(BorderLayout())
                kindPanel.add(kindCheckBox, BorderLayout.WEST)
                popupMenu.add(kindPanel)
            }

            popupMenu.show(dropdownButton, 0, dropdownButton.height)
        }

        filterPanel.add(dropdownButton, BorderLayout.CENTER)

        return filterPanel
    }

    /**
     * Creates a panel with a flat list of all changes.
     *
     * @return A panel containing the flat list of changes
     */
    private fun createFlatListPanel(): JComponent {
        // Create a list model and list
        val listModel = DefaultListModel<ChangePresenter>()
        val list = JBList(listModel)
        list.cellRenderer = ProvenancePanelCreateFlatListPanelClosure()

        // Create a scroll pane for the list
        val listScrollPane = JBScrollPane(list)

        // Create a details panel similar to the one used in the tree tab
        val flatListDetailsPanel = JPanel(BorderLayout()).apply {
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, JBColor.border()),
                JBUI.Borders.empty(10)
            )
            isVisible = false
        }
        val detailsScrollPane = JBScrollPane(flatListDetailsPanel)

        // Create a splitter to hold both the list and details panel
        val splitPane = JBSplitter(true, 0.7f).apply {
            firstComponent = listScrollPane
            secondComponent = detailsScrollPane
            isOpaque = false
        }

        // Add a selection listener to show details when an item is selected
        list.addListSelectionListener { listEvent ->
            if (!listEvent.valueIsAdjusting) {
                val selectedItem = list.selectedValue
                // A null selection, for example after the list is cleared, leaves the previously
                // shown details in place.
                if (selectedItem != null) {
                    // Update the details panel
                    flatListDetailsPanel.removeAll()

                    val details = selectedItem.getDetails(project)
                    if (details != null) {
                        flatListDetailsPanel.add(details, BorderLayout.CENTER)
                        flatListDetailsPanel.isVisible = true
                    } else {
                        flatListDetailsPanel.isVisible = false
                    }

                    splitPane.revalidate()
                    splitPane.repaint()
                }
            }
        }

        // Initial update of the list data
        updateList(listModel, list)

        // Add a listener to update the list when entries change, removed when the panel is disposed
        val listListener = ProvenancePanelCreateFlatListPanelListenerClosure(listModel, this, list)
        service.addListener(listListener)
        // The list listener is a separate object from this panel, so it is removed explicitly on
        // dispose.
        Disposer.register(this) { service.removeListener(listListener) }

        return splitPane
    }

    /**
     * Finds the Tree component within the content panel.
     *
     * @param contentPanel The content panel to search in
     * @return The Tree component if found, null otherwise
     */
    private fun findTreeInContentPanel(contentPanel: java.awt.Container): Tree? {
        // This is a depth-first search that returns the first Tree shown directly in a
        // JBScrollPane viewport. Scroll panes whose view is not a Tree are not searched further.
        for (component in contentPanel.components) {
            if (component is JBScrollPane) {
                val viewport = component.viewport
                if (viewport != null && viewport.view is Tree) {
                    return viewport.view as Tree
                }
            } else if (component is java.awt.Container) {
                val tree = findTreeInContentPanel(component)
                if (tree != null) {
                    return tree
                }
            }
        }
        return null
    }

    /**
     * Updates the list with the leaf presenters of the service content.
     *
     * @param listModel The list model to update
     * @param list The list component
     */
    internal fun updateList(listModel: DefaultListModel<ChangePresenter>, list: JBList<ChangePresenter>) {
        // The list is rebuilt from scratch, so any earlier selection is lost.
        listModel.clear()

        // Collect the leaf presenters of all content entries
        val presenters = service.content.flatMap { generation -> generation.leafs }

        // Add all presenters to the list model
        presenters.forEach { presenter ->
            listModel.addElement(presenter)
        }

        // Select the first item if available
        if (listModel.size > 0) {
            // Selecting the first item fires the selection listener, which shows that item's
            // details.
            list.selectedIndex = 0
        }
    }

    companion object {
        // Property key for saving selected kinds
        private const val SELECTED_KINDS_PROPERTY = "intellij.code.provenance.selected.kinds"

        // Flag to control whether to show internal UI elements
        private val internalUIEnabled = true
    }
}
