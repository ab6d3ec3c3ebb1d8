/*
 * Provides a developer panel for browsing a provenance storage map: the user picks a map and a row
 * limit, a scan runs through the presenter, and the results fill a sortable table with a detail
 * pane for the selected row. The init block builds the UI, then loadMaps checks the database and
 * fills the map selector, and changes to the selector, spinner or refresh button start scans. The
 * presenter reports back through the view overrides (showLoading, showResults, showDetails,
 * updateStatusBar). Row selection stores currentSelectedResult, which showDetails later reads to
 * build the summary. A storage onSave subscription stays active until dispose cancels it.
 */
package com.intellij.code.provenance.dev.view.dblookup

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.core.events.storage.ProvenanceStorage
import com.intellij.code.provenance.core.events.storage.mvstore.ProvenanceMapName
import com.intellij.code.provenance.dev.ProvenanceDevBundle
import com.intellij.code.provenance.dev.view.codeProvenanceViewAppScope
import com.intellij.code.provenance.dev.view.dblookup.models.DatabaseLookupTableModel
import com.intellij.code.provenance.dev.view.dblookup.models.InspectionResult
import com.intellij.code.provenance.dev.view.dblookup.presenter.DatabaseLookupPresenter
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.JBSplitter
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.JBUI

import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Font

import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JSpinner
import javax.swing.JTable.AUTO_RESIZE_ALL_COLUMNS
import javax.swing.ListSelectionModel.SINGLE_SELECTION
import javax.swing.SpinnerNumberModel
import javax.swing.table.TableRowSorter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.annotations.Nls

/**
 * Main UI panel for Database Lookup tool.
 *
 * Implements DatabaseLookupView interface for Presenter communication.
 * Features auto-refresh on storage changes and comprehensive entry inspection.
 */
class DatabaseLookupPanel(private val project: Project) : JPanel(BorderLayout()), DatabaseLookupPresenter.DatabaseLookupView, Disposable {
  // Coroutine scope for background tasks
  private val scope: CoroutineScope = codeProvenanceViewAppScope

  /**
   * This is constructed with this panel as its view and declared before the UI fields, so those
   * components are not yet initialised while the presenter's constructor runs.
   */
  @Suppress("VisibilityModifier")
  internal val presenter: DatabaseLookupPresenter = DatabaseLookupPresenter(project, this)

  // UI Components
  @Suppress("VisibilityModifier")
  internal val mapSelector: ComboBox<ProvenanceMapName> = ComboBox()
  /**
   * The default is 100 rows, the range is 1 to 1000 and the step is 10; executeScan also falls
   * back to 100 if the value is not a Number.
   */
  private val limitSpinner = JSpinner(SpinnerNumberModel(100, 1, 1000, 10))
  private val refreshButton = JButton(ProvenanceDevBundle.message("provenance.dev.db.refresh"))
  private val loadingLabel = JLabel()

  private val tableModel = DatabaseLookupTableModel()
  private val table = JBTable(tableModel)
  /**
   * Once this sorter is attached, view row indices can differ from model indices, which is why the
   * selection listener converts between them.
   */
  private val tableSorter = TableRowSorter<DatabaseLookupTableModel>(tableModel)

  private val detailTextArea = JBTextArea()
  private val summaryLabel = JBLabel()
  private val statusBar = JBLabel()

  /**
   * The selection listener sets this, and showDetails reads it to choose the summary text; it is
   * not cleared when the table is refilled.
   */
  private var currentSelectedResult: InspectionResult? = null
  /**
   * This is kept so that dispose can stop the onSave collection.
   */
  private var autoRefreshJob: Job? = null

  init {
    layout = BorderLayout()
    border = JBUI.Borders.empty(10)

    add(createTopPanel(), BorderLayout.NORTH)
    add(createCenterPanel(), BorderLayout.CENTER)
    add(createBottomPanel(), BorderLayout.SOUTH)

    // loadMaps only launches a coroutine, so the map items are added later. When addItem puts the
    // first item into the empty selector, Swing selects it and fires an action event, and the
    // listener then turns that event into the first scan.
    loadMaps()
    setupListeners()
    setupAutoRefresh()
  }

  private fun createTopPanel(): JPanel {
    val topPanel = JPanel(FlowLayout(FlowLayout.LEFT))

    topPanel.add(JLabel(ProvenanceDevBundle.message("provenance.dev.db.map.label")))
    mapSelector.preferredSize = JBUI.size(200, 30)
    topPanel.add(mapSelector)

    topPanel.add(JLabel(ProvenanceDevBundle.message("provenance.dev.db.limit.label")))
    topPanel.add(limitSpinner)

    topPanel.add(refreshButton)

    // Loading indicator
    topPanel.add(loadingLabel)

    return topPanel
  }

  private fun createCenterPanel(): JComponent {
    // The detail pane shows one result at a time, so only one row can be selected.
    table.selectionModel.selectionMode = SINGLE_SELECTION
    table.showGrid = true
    table.autoResizeMode = AUTO_RESIZE_ALL_COLUMNS
    table.rowSorter = tableSorter
    // Disabling auto-creation keeps the explicit tableSorter in place when the model changes.
    table.autoCreateRowSorter = false

    val tableScrollPane = JBScrollPane(table)

    detailTextArea.isEditable = false
    // With no wrapping and a monospaced font, the detail text keeps its own line breaks and column
    // alignment.
    detailTextArea.lineWrap = false
    detailTextArea.font = Font("Monospaced", Font.PLAIN, 12)

    val detailPanel = JPanel(BorderLayout()).apply {
      add(summaryLabel, BorderLayout.NORTH)
      add(JBScrollPane(detailTextArea), BorderLayout.CENTER)
      summaryLabel.border = JBUI.Borders.empty(5)
    }

    val splitter = JBSplitter(true, 0.6f).apply { // Vertical split, 60% to top (table)
      firstComponent = tableScrollPane
      secondComponent = detailPanel
    }

    return splitter
  }

  private fun createBottomPanel(): JPanel {
    return JPanel(BorderLayout()).apply {
      border = JBUI.Borders.emptyTop(5)
      add(statusBar, BorderLayout.WEST)
    }
  }

  private fun setupListeners() {
    // Map selector
    mapSelector.addActionListener {
      // The selection becomes null while removeAllItems empties the selector, and this guard skips
      // a scan in that case.
      if (mapSelector.selectedItem != null) {
        executeScan()
      }
    }

    // Refresh button
    refreshButton.addActionListener {
      // executeScan returns at once if no map is selected, so a click on an empty selector does
      // nothing.
      executeScan()
    }

    // Table row selection
    table.selectionModel.addListSelectionListener { e ->
      if (!e.valueIsAdjusting) {
        val selectedRow = table.selectedRow
        // selectedRow is -1 when the selection is cleared, for example after an empty result set;
        // the previous result then remains in currentSelectedResult.
        if (selectedRow >= 0) {
          // For example, when sorting puts model row 3 at the top, view row 0 maps to model row 3,
          // and getRowData must receive 3.
          val modelRow = table.convertRowIndexToModel(selectedRow)
          currentSelectedResult = tableModel.getRowData(modelRow)
          currentSelectedResult?.let { handleResultSelection(it) }
        }
      }
    }

    // Spinner change
    limitSpinner.addChangeListener {
      if (mapSelector.selectedItem != null) {
        // Each spinner step starts a new scan, so moving from 100 to 110 reloads the table.
        executeScan()
      }
    }
  }

  private fun handleResultSelection(result: InspectionResult) {
    // The handling runs in a coroutine on the shared scope, so the Swing listener returns at once.
    scope.launch(block = DatabaseLookupPanelHandleResultSelectionClosure(result, this))
  }

  private fun setupAutoRefresh() {
    // Subscribe to storage save events until the panel is disposed
    autoRefreshJob = scope.launch {
      val storage = ProvenanceStorage.getInstance(project)
      // collect suspends for as long as the job lives and passes each save event to the closure;
      // cancelling autoRefreshJob ends it.
      storage.onSave.collect(DatabaseLookupPanelSetupAutoRefreshClosure(this@DatabaseLookupPanel))
    }
  }

  private fun loadMaps() {
    scope.launch {
      try {
        // Check database availability first
        val isAvailable = presenter.checkDatabaseAvailability()

        // With no database, the panel disables refresh and the limit, and clears the table and
        // details; the map selector keeps whatever items it already had.
        if (!isAvailable) {
          // Show "No Database" state
          withContext(Dispatchers.EDT) {
            refreshButton.isEnabled = false
            limitSpinner.isEnabled = false
            loadingLabel.text = ""

            tableModel.setRows(emptyList())
            detailTextArea.text = ""
            summaryLabel.text = ProvenanceDevBundle.message("provenance.dev.db.no.database")

            statusBar.text = ProvenanceDevBundle.message("provenance.dev.db.no.database")
          }
          return@launch
        }

        // The selector lists every ProvenanceMapName entry rather than the maps read from the
        // database.
        val maps = ProvenanceMapName.entries

        withContext(Dispatchers.EDT) {
          // Enable UI controls
          refreshButton.isEnabled = true
          limitSpinner.isEnabled = true

          // Clearing the items first stops a repeated load from adding each map twice.
          mapSelector.removeAllItems()
          maps.forEach { mapSelector.addItem(it) }
        }

      } catch (e: Exception) {
        // Any exception from the check or the UI update ends in an error dialog, which shows
        // "Unknown error" when the exception has no message.
        withContext(Dispatchers.EDT) {
          JOptionPane.showMessageDialog(
            this@DatabaseLookupPanel,
            ProvenanceDevBundle.message("provenance.dev.db.error.load", e.message ?: "Unknown error"),
            ProvenanceDevBundle.message("provenance.dev.db.error.title"),
            JOptionPane.ERROR_MESSAGE
          )
        }
      }
    }
  }

  internal fun executeScan() {
    // The scan is skipped when nothing is selected or the item is not a ProvenanceMapName.
    val selectedMap = mapSelector.selectedItem as? ProvenanceMapName ?: return
    val limit = (limitSpinner.value as? Number)?.toInt() ?: 100

    // Each call launches a separate coroutine, and earlier scans are not cancelled here.
    scope.launch {
      presenter.loadEntries(
        selectedMap,
        null,
        limit,
        null
      )
    }
  }

  // ========== DatabaseLookupView Implementation ==========

  override suspend fun showLoading(loading: Boolean) {
    // Only the refresh button is disabled during loading; the selector and the spinner can still
    // start scans.
    refreshButton.isEnabled = !loading
    loadingLabel.text = if (loading) {
      ProvenanceDevBundle.message("provenance.dev.db.loading")
    } else {
      ""
    }
  }

  override suspend fun showResults(results: List<InspectionResult>) {
    tableModel.setRows(results)

    // Auto-select first row
    if (results.isNotEmpty()) {
      // Selecting view row 0, which is the first row after sorting, fires the selection listener,
      // and that in turn loads the details for the row.
      table.setRowSelectionInterval(0, 0)
    } else {
      detailTextArea.text = ""
      summaryLabel.text = ""
    }
  }

  override suspend fun showError(@Nls message: String) {
    JOptionPane.showMessageDialog(
      this,
      message,
      ProvenanceDevBundle.message("provenance.dev.db.error.title"),
      JOptionPane.ERROR_MESSAGE
    )
  }

  /**
   * The summary follows currentSelectedResult, so it describes the last selected row. A null kind
   * is shown as DocumentChangesKind.UNKNOWN.
   */
  override suspend fun showDetails(details: String) {
    detailTextArea.text = details

    // Update summary based on current selection
    currentSelectedResult?.let { result ->
      summaryLabel.text = when (result) {
        is InspectionResult.EntryResult ->
          ProvenanceDevBundle.message(
            "provenance.dev.db.details.entry.label",
            result.key,
            result.dto.type,
            result.dto.kind ?: DocumentChangesKind.UNKNOWN
          )
        is InspectionResult.MetadataResult ->
          ProvenanceDevBundle.message(
            "provenance.dev.db.details.metadata.label",
            result.key,
            result.data.type,
            result.data.kind ?: DocumentChangesKind.UNKNOWN
          )
        is InspectionResult.ReferenceResult ->
          if (result.isMetadata) {
            // The isMetadata flag decides whether the reference is labelled as pointing to
            // metadata or to an entry.
            ProvenanceDevBundle.message("provenance.dev.db.details.reference.metadata", result.entryId)
          } else {
            ProvenanceDevBundle.message("provenance.dev.db.details.reference.entry", result.entryId)
          }
        is InspectionResult.FilePathResult ->
          ProvenanceDevBundle.message("provenance.dev.db.details.file.mapping", result.hash)
        is InspectionResult.ErrorResult ->
          ProvenanceDevBundle.message("provenance.dev.db.details.error", result.key)
      }
    }
  }

  override suspend fun updateStatusBar(@NlsSafe message: String) {
    statusBar.text = message
  }

  override fun dispose() {
    // This cancels only the save subscription; scans and selection handlers already launched on
    // the shared scope keep running.
    autoRefreshJob?.cancel()
  }

}
