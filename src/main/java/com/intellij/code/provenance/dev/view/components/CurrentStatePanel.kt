/*
 * Shows a collapsible Swing panel that switches between an idle view, with run and settings
 * buttons, and a loading view, and starts a state calculation either by hand or on a repeating
 * schedule. updateAutoRunTimer reads the interval in seconds from ProvenanceDevRegistry and starts
 * a one-second Swing timer that refreshes the countdown text. When the deadline passes, the timer
 * calls startCalculation only if the newest entry timestamp in ProvenanceViewService has grown.
 * startCalculation shows the loading view, launches the work on the IO dispatcher and returns to
 * the idle view after two seconds. The settings popup writes a new interval to the registry and
 * restarts the schedule.
 */
package com.intellij.code.provenance.dev.view.components

import com.intellij.code.provenance.core.events.utils.runInSuspendContext
import com.intellij.code.provenance.dev.ProvenanceDevBundle
import com.intellij.code.provenance.dev.ProvenanceDevRegistry
import com.intellij.code.provenance.dev.view.ProvenanceViewService
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.project.Project
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.CollapsiblePanel
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Font
import java.awt.event.ActionEvent
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CurrentStatePanel(internal val project: Project) : JPanel(BorderLayout()), Disposable {
    /**
     * Reset to defaults each time the idle view is shown.
     */
    data class PanelState(
        val isIntentClassificationRunning: Boolean = false,
        val allVerificationsComplete: Boolean = false,
        val totalVerifications: Int = 0,
        val completedVerifications: Int = 0,
        val startTime: Long = 0L
    )

    private val contentPanel = JPanel(BorderLayout())
    /**
     * Built once while the instance is initialised, then swapped into contentPanel as the view
     * changes; contentPanel is declared above, so it exists before either is shown.
     */
    private val initialStatePanel: JPanel = createInitialStatePanel()
    private val loadingStatePanel: JPanel = createLoadingStatePanel()
    private var state = PanelState()
    /**
     * Stopped and replaced on every updateAutoRunTimer call, so at most one countdown timer from
     * this panel keeps ticking.
     */
    private var countdownTimer: Timer? = null
    /**
     * Deadline in epoch milliseconds for the next auto-run check.
     */
    private var nextRunTime: Long = 0L
    /**
     * Stays null until the settings popup is opened, so countdown updates before that do nothing;
     * each popup replaces it with its own label.
     */
    private var countdownLabel: JLabel? = null
    /**
     * Newest entry timestamp seen so far; auto-run compares against it to detect new entries.
     */
    private var lastEntryTimestamp: Long = 0L

    /**
     * Flattens the leafs of every content item and keeps the largest timestamp; with no entries,
     * the previous value is kept.
     */
    private fun updateLastEntryTimestamp() {
        val service = ProvenanceViewService.getInstance(project)
        val allEntries = service.content.flatMap { it.leafs }
        val presenter = allEntries.maxByOrNull { it.timestamp }
        lastEntryTimestamp = presenter?.timestamp ?: lastEntryTimestamp
    }

    /**
     * Called by the timer every second and when the popup opens, so the text follows the registry
     * settings and nextRunTime.
     */
    private fun updateCountdownLabel() {
        if (ProvenanceDevRegistry.isMockAgentActionsEnabled()) {
            countdownLabel?.text = ProvenanceDevBundle.message("provenance.dev.current.state.mock.disabled")
            return
        }

        val timeout = ProvenanceDevRegistry.storageUITimeout
        if (timeout <= 0) {
            countdownLabel?.text = ProvenanceDevBundle.message("provenance.dev.current.state.autorun.disabled")
            return
        }

        // Integer division truncates: 30,500 ms left shows 30 seconds, and 999 ms left gives 0,
        // which shows the scheduled message.
        val remainingSeconds = (nextRunTime - System.currentTimeMillis()) / 1000
        if (remainingSeconds > 0) {
            countdownLabel?.text = ProvenanceDevBundle.message("provenance.dev.current.state.next.autorun", remainingSeconds)
        } else {
            countdownLabel?.text = ProvenanceDevBundle.message("provenance.dev.current.state.autorun.scheduled")
        }
    }

    /**
     * Stopping the old timer comes first, so switching to mock mode or a zero interval leaves no
     * timer running.
     */
    internal fun updateAutoRunTimer() {
        countdownTimer?.stop()

        if (ProvenanceDevRegistry.isMockAgentActionsEnabled()) {
            countdownLabel?.text = ProvenanceDevBundle.message("provenance.dev.current.state.mock.disabled")
            return
        }

        val timeout = ProvenanceDevRegistry.storageUITimeout
        if (timeout <= 0) {
            countdownLabel?.text = ProvenanceDevBundle.message("provenance.dev.current.state.autorun.disabled")
            return
        }

        // Update last entry timestamp
        updateLastEntryTimestamp()

        // The interval is in seconds; for example, 60 gives a deadline 60,000 ms ahead.
        nextRunTime = System.currentTimeMillis() + timeout * 1000
        // A Swing timer fires on the event dispatch thread, so the label and view changes below
        // run there.
        countdownTimer = Timer(1000) {
            updateCountdownLabel()

            val currentTime = System.currentTimeMillis()
            if (currentTime >= nextRunTime) {
                // Check if there are new entries since last run
                val previousLastEntryTimestamp = lastEntryTimestamp
                updateLastEntryTimestamp()

                // Strictly greater: an unchanged newest timestamp counts as no new entries and
                // skips the run.
                if (lastEntryTimestamp > previousLastEntryTimestamp) {
                    startCalculation()
                } else {
                    countdownLabel?.text = ProvenanceDevBundle.message("provenance.dev.current.state.no.changes")
                }

                // The next deadline is measured from this tick, whether or not a calculation
                // started.
                nextRunTime = currentTime + timeout * 1000
            }
        }
        countdownTimer?.start()
    }

    override fun dispose() {
        countdownTimer?.stop()
    }

    /**
     * Runs after the property initializers, so both view panels already exist when the first view
     * is shown.
     */
    init {
        val collapsiblePanel = CollapsiblePanel(contentPanel,
            false,
            false,
            AllIcons.General.ArrowDown,
            AllIcons.General.ArrowRight,
            ProvenanceDevBundle.message("provenance.dev.current.state.title")
        )
        collapsiblePanel.border = JBUI.Borders.empty(5, 10)
        add(collapsiblePanel, BorderLayout.CENTER)

        // Initial state
        showInitialState()

        // Update auto-run timer
        updateAutoRunTimer()
    }

    /**
     * Builds the idle view: a gray message, with the run and settings buttons aligned to the
     * right.
     */
    private fun createInitialStatePanel(): JPanel {
        val panel = JPanel(BorderLayout())
        panel.border = JBUI.Borders.empty(10)

        val label = JBLabel(ProvenanceDevBundle.message("provenance.dev.current.state.initial.message"))
        label.font = label.font.deriveFont(Font.PLAIN)
        label.foreground = JBColor.GRAY

        val runButton = JButton().apply {
            icon = AllIcons.Actions.Execute
            toolTipText = ProvenanceDevBundle.message("provenance.dev.current.state.calculate.tooltip")
            addActionListener { startCalculation() }
            preferredSize = JBUI.size(24, 24)
            isBorderPainted = false
            isContentAreaFilled = false
        }

        val settingsButton = createSettingsButton()

        val topPanel = JPanel(BorderLayout())
        topPanel.add(label, BorderLayout.CENTER)
        topPanel.add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
            add(runButton)
            add(settingsButton)
        }, BorderLayout.EAST)

        panel.add(topPanel, BorderLayout.CENTER)

        return panel
    }

    private fun createLoadingStatePanel(): JPanel {
        val panel = JPanel(FlowLayout(FlowLayout.LEFT))
        panel.border = JBUI.Borders.empty(10)

        val loadingLabel = JBLabel(ProvenanceDevBundle.message("provenance.dev.current.state.loading.message"))
        loadingLabel.icon = AnimatedIcon.Default()

        panel.add(loadingLabel)
        return panel
    }

    private fun showInitialState() {
        state = PanelState()
        // After the children change, revalidate and repaint are needed so Swing lays out and
        // redraws the new view.
        contentPanel.removeAll()
        contentPanel.add(initialStatePanel, BorderLayout.CENTER)
        contentPanel.revalidate()
        contentPanel.repaint()
    }

    /**
     * Reached from the run button and from the auto-run timer, both on the event dispatch thread.
     */
    private fun startCalculation() {
        showLoadingState()
        runInSuspendContext(project, ProvenanceDevBundle.message("provenance.dev.current.run.state.calculation")) {
            withContext(Dispatchers.IO, CurrentStatePanelStartCalculationClosure(this@CurrentStatePanel))
        }
        // The return to the idle view is time-based and does not wait for the calculation to
        // finish.
        val viewTimer = Timer(2000) {
            SwingUtilities.invokeLater {
                showInitialState()
            }
        }
        // Fires once; without this, the panel would keep resetting to the idle view every two
        // seconds.
        viewTimer.isRepeats = false
        viewTimer.start()
    }

    private fun showLoadingState() {
        contentPanel.removeAll()
        contentPanel.add(loadingStatePanel, BorderLayout.CENTER)
        contentPanel.revalidate()
        contentPanel.repaint()
    }

    private fun createSettingsButton(): JButton {
        val button = JButton()
        button.icon = AllIcons.General.GearPlain
        button.toolTipText = ProvenanceDevBundle.message("provenance.dev.current.state.settings.tooltip")
        button.preferredSize = JBUI.size(24, 24)
        button.isBorderPainted = false
        button.isContentAreaFilled = false

        button.addActionListener { showSettingsPopup(it) }
        return button
    }

    /**
     * Builds a fresh popup on each click; the spinner starts at the current registry interval,
     * range 0 to 3600 in steps of 1, and 0 turns auto-run off.
     */
    private fun showSettingsPopup(event: ActionEvent) {
        val button = event.source as JButton
        val popup = JPopupMenu()

        val currentInterval = ProvenanceDevRegistry.storageUITimeout

        val intervalPanel = JPanel().apply {
            layout = BorderLayout(5, 5)
            border = JBUI.Borders.empty(5)

            // Верхняя часть: лейбл + спинер
            val topPanel = JPanel(BorderLayout(5, 0))
            topPanel.add(
                JLabel(ProvenanceDevBundle.message("provenance.dev.current.state.settings.interval.label")),
                BorderLayout.WEST
            )

            val spinnerModel = SpinnerNumberModel(currentInterval, 0, 3600, 1)
            val spinner = JSpinner(spinnerModel).apply {
                // A committed spinner value is written to the registry and restarts the schedule
                // from now.
                addChangeListener {
                    ProvenanceDevRegistry.storageUITimeout = value as Int
                    updateAutoRunTimer()
                }
                editor.apply {
                    val textField = (this as JSpinner.DefaultEditor).textField
                    // Applies typed text on every edit, before the spinner commits it; non-numeric
                    // or out-of-range text is ignored. The check compares against the interval
                    // read when the popup opened. So typing 120 over 60 stores 1, then 12, then
                    // 120, restarting the timer each time.
                    textField.document.addDocumentListener(object : DocumentListener {
                        private fun updateValue() {
                            try {
                                val text = textField.text
                                val newValue = text.toIntOrNull() ?: return
                                if (newValue in 0..3600 && newValue != currentInterval) {
                                    ProvenanceDevRegistry.storageUITimeout = newValue
                                    updateAutoRunTimer()
                                }
                            } catch (e: Exception) {
                                fileLogger().error(e)
                            }
                        }

                        override fun insertUpdate(e: DocumentEvent) = updateValue()
                        override fun removeUpdate(e: DocumentEvent) = updateValue()
                        override fun changedUpdate(e: DocumentEvent) = updateValue()
                    })
                }
            }
            topPanel.add(spinner, BorderLayout.EAST)
            add(topPanel, BorderLayout.NORTH)

            // Нижняя часть: countdown label
            countdownLabel = JLabel()
            updateCountdownLabel()
            add(countdownLabel!!, BorderLayout.SOUTH)
        }

        popup.add(intervalPanel)
        // Opens just below the settings button.
        popup.show(button, 0, button.height)
    }
}
