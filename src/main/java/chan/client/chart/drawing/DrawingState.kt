/*
 * Holds the chart's drawing-tool state as Compose snapshot state: the toolbar switch, the current
 * tool, draft anchors, selection, text editing and drag preview. Taps go to onTap, which hit-tests
 * in SELECT mode. With any other tool it collects anchors until the tool's count is reached, then
 * returns a DrawingOutcome carrying a new ChartDrawing. The text tool instead parks a pending
 * anchor until commitText. Dragging runs in order selectAt, dragTo and finishMeasure, which
 * returns a before/after DrawingEdit. Edits are kept in undo and redo stacks capped at 100 entries
 * each.
 */
package chan.client.chart.drawing

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import app.chan.client.chart.model.ChartSharedState
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

// 绘图工具状态。
@OptIn(ExperimentalUuidApi::class)
@Stable
class DrawingState(
    private val timeSupplier: (() -> Long)? = null,
    private val timeListener: ((Long) -> Unit)? = null,
) {
    // 本地保存的新绘图默认颜色（ARGB）。
    private var localTime by mutableStateOf(0xFF2474F5L)

    // 新绘图的默认颜色：有 timeSupplier 时取其值；设置时先写入本地，再回调 timeListener。
    var time: Long
        get() = timeSupplier?.invoke() ?: localTime
        set(value) {
            // When timeSupplier is set, the getter never reads localTime, so reading time back
            // after a set depends on the supplier.
            localTime = value
            timeListener?.invoke(value)
        }

    // 绘图工具栏开关与当前工具。
    var active by mutableStateOf(false)
    /**
     * onTap, selectAt and hitDrawing all branch on mode; any value other than SELECT makes taps
     * collect anchors instead of hit-testing.
     */
    var mode by mutableStateOf(DrawingTool.SELECT)

    // 选中的绘图 id。
    var selectedId by mutableStateOf<String?>(null)
    /**
     * Passed to the anchor conversions in onTap and dragTo; whole-drawing translation in dragTo
     * always converts without snapping.
     */
    var snapEnabled by mutableStateOf(true)
    /**
     * No method in this class sets dragging; while it is true, onTap, selectAt and hitDrawing skip
     * hit-testing.
     */
    var dragging by mutableStateOf(false)
    // 持续绘图：开启后完成一个绘图不回落到选中模式，可连续画多个；关闭（默认）= 画完一个自动退回选中模式。
    var persistTool by mutableStateOf(false)
    // 正在逐点绘制的草稿锚点；收满所需数量即生成绘图。pointerOffset 为指针位置（可空）。
    var anchors by mutableStateOf(emptyList<DrawingAnchor>())
    var pointerOffset by mutableStateOf<Offset?>(null)
    // 绘图选中拖动移动命中的绘图（非空 = 拖动中）。
    private var selectedDrawing: ChartDrawing? = null
    // 绘图选中拖动命中的锚点索引，-1 = 整体平移。
    private var selectedAnchorIndex = -1

    // 选中拖动开始时指针按下的位置。
    private var dragOrigin: androidx.compose.ui.geometry.Offset = androidx.compose.ui.geometry.Offset.Zero

    // 撤销 / 重做栈：绘图编辑历史（逐笔，各上限 100 笔）。
    private val undoStack: MutableList<DrawingEdit> = mutableListOf()
    /**
     * Both stacks are plain lists, not snapshot state, so changing them does not trigger
     * recomposition.
     */
    private val redoStack: MutableList<DrawingEdit> = mutableListOf()

    // ═════════════════ 文字绘图：点击时的待命点 / 编辑中的旧绘图 ═════════════════
    // 文字单次点击定位，点击时暂存于此，待输入内容。
    var pendingAnchor by mutableStateOf<DrawingAnchor?>(null)

    // 非空 = 正在编辑已有文字绘图，提交时沿用其 id、覆盖内容。
    var pendingDrawing by mutableStateOf<ChartDrawing?>(null)

    // 锚点锁定标记；重置时清除。
    var anchorsLocked by mutableStateOf(false)

    // ═════════════════ 测量（量价尺） ═════════════════
    // 量价尺锚点收满后不生成普通绘图，单独记于此。
    var measureAnchors by mutableStateOf(emptyList<DrawingAnchor>())

    // 选中拖动中的绘图预览，拖动结束由 finishMeasure 交出。
    var measureDrawing by mutableStateOf<ChartDrawing?>(null)

    // 图表画布的焦点请求器，由图表设置；画线菜单关闭后用它把键盘焦点交还画布。
    var canvasFocusRequester: FocusRequester? = null

    /**
     * Does nothing until canvasFocusRequester has been assigned.
     */
    fun refocusCanvas() {
        canvasFocusRequester?.requestFocus()
    }

    // 由调用方设置、读取的回调。
    var onPrimaryAction: (() -> Unit)? = null
    var onSecondaryAction: (() -> Unit)? = null
    var onTertiaryAction: (() -> Unit)? = null

    // 开关绘图工具栏；关闭时清空编辑状态。
    fun toggleActive() {
        // Only the off transition resets state; turning the toolbar on leaves mode and selection
        // as they were.
        active = !active
        if (!active) {
            mode = DrawingTool.SELECT
            anchors = emptyList()
            pendingAnchor = null
            pendingDrawing = null
            anchorsLocked = false
            selectedId = null
            measureAnchors = emptyList()
        }
    }

    // 切换到指定工具，并清空草稿/待命点/量价尺/选中。
    fun enterMode(newMode: DrawingTool) {
        mode = newMode
        anchors = emptyList()
        pendingAnchor = null
        pendingDrawing = null
        measureAnchors = emptyList()
        selectedId = null
    }

    // 由交互层的单击事件汇流至此做绘图业务：选中工具走命中测试，画线工具按锚点数聚齐后交出成品。
    fun onTap(state: ChartSharedState, pointer: Offset, drawings: List<ChartDrawing>): DrawingOutcome {
        // In SELECT mode a hit returns Handled and a miss returns Pass; a miss also clears
        // selectedId.
        if (mode == DrawingTool.SELECT) {
            // 拖动中不做命中测试，选中随之清空
            val hit = if (dragging) null else hitTest(state, drawings, pointer)
            selectedId = hit?.drawing?.id
            return if (hit == null) DrawingOutcome.Pass else DrawingOutcome.Handled
        }
        val kind = mode.kind
        // Horizontal lines use the clamped conversion, vertical lines a time-only anchor, and
        // other kinds the snapping conversion. A null anchor ends the tap as Handled without
        // touching the draft.
        val anchor = when (kind) {
            DrawingKind.HORIZONTAL -> offsetToAnchorClamped(state, pointer, snapEnabled)
            DrawingKind.VERTICAL -> offsetToTimeAnchor(state, pointer)
            else -> offsetToAnchor(state, pointer, snapEnabled)
        } ?: return DrawingOutcome.Handled  // 取不到锚点时吞掉事件
        // 文字单锚点但需输入内容：记待命点 + 清旧绘图，输入完成后走 commitText 提交
        if (mode == DrawingTool.TEXT) {
            // TEXT returns before anchors is touched, so a second tap just moves the pending
            // anchor.
            pendingDrawing = null
            pendingAnchor = anchor
            return DrawingOutcome.Handled
        }
        val list = anchors + anchor
        // Tools whose kind is null need two anchors. Example with needed = 2: the first tap stores
        // [a] and returns Handled; the second builds [a, b] and proceeds.
        val needed = kind?.anchorCount ?: 2
        if (list.size < needed) {
            anchors = list
            return DrawingOutcome.Handled
        }
        // The draft is cleared before branching, so both MEASURE and normal tools start the next
        // shape empty.
        anchors = emptyList()
        // 量价尺独立于普通绘图：完成后只记入 measureAnchors
        if (mode == DrawingTool.MEASURE) {
            measureAnchors = list
            if (!persistTool) mode = DrawingTool.SELECT  // 非持续模式下画完退回选中模式
            return DrawingOutcome.Handled
        }
        // Any other tool without a kind discards the collected anchors here without producing a
        // drawing.
        if (kind == null) return DrawingOutcome.Handled
        // The new drawing gets a fresh v7 UUID and the current klineFreq as originFreq, which
        // selectAt later compares to block dragging on another frequency. Kinds with an
        // iconColorArgb use that color instead of time.
        val drawing = ChartDrawing(
            id = Uuid.generateV7().toString(),
            kind = kind,
            originFreq = state.klineFreq,
            anchors = list,
            colorArgb = kind.iconColorArgb ?: time,
        )
        selectedId = drawing.id  // 新画出即选中，方便紧接着选模式下直接拖动调整
        if (!persistTool) mode = DrawingTool.SELECT  // 非持续模式下画完退回选中模式
        return DrawingOutcome.Commit(drawing)
    }

    // ═════════════════ 文字绘图命令 ═════════════════

    /** 开始编辑未锁定的文字绘图：暂存其首锚点与该绘图（沿用原 id） */
    fun beginTextEdit(drawing: ChartDrawing) {
        // Locked or non-TEXT drawings are ignored, leaving any pending text state untouched.
        if (drawing.kind == DrawingKind.TEXT && !drawing.locked) {
            pendingDrawing = drawing
            pendingAnchor = drawing.anchors.firstOrNull()
        }
    }

    /**
     * 编辑框定稿 → 交出文字绘图。待命点 + 提交内容：新建 = 按原点建 TEXT、选中；编辑 = 沿用原 id 覆盖内容。
     * 空串不建（返回 null，调用方忽略）。完成后清待命点 / 编辑中绘图，非持续模式下退回选中模式。
     */
    fun commitText(state: ChartSharedState, text: String): DrawingEdit? {
        // Both pending fields are cleared before the empty check, so blank input still cancels the
        // edit.
        val anchor = pendingAnchor ?: return null
        pendingAnchor = null
        val editing = pendingDrawing
        pendingDrawing = null
        // Trims, then keeps at most 500 characters; for example, "  hi  " becomes "hi", and
        // whitespace-only input returns null.
        val trimmed = text.trim().take(500)
        if (trimmed.isEmpty()) return null
        // When editing, only the text changes; anchors, color and id are kept, so pendingAnchor
        // matters only for new drawings.
        val after = editing?.copy(text = trimmed) ?: ChartDrawing(
            id = Uuid.generateV7().toString(),
            kind = DrawingKind.TEXT,
            originFreq = state.klineFreq,
            anchors = listOf(anchor),
            colorArgb = time,
            text = trimmed,
        )
        selectedId = after.id
        if (!persistTool) mode = DrawingTool.SELECT
        // before is null for a newly created drawing, so undo treats the edit as a creation.
        return DrawingEdit(before = editing, after)  //完成: after=创建, before=edit
    }

    /** 把拖动中的指针换算回逻辑坐标，更新拖动预览 measureDrawing。
     * 水平线拖动只换 Y（价格），X 用 dragOrigin.x 锁定初始位置不跟随手指。
     * */
    fun dragTo(state: ChartSharedState, pointer: Offset) {
        // Without a prior selectAt, selectedDrawing is null and the call does nothing.
        val drawing = selectedDrawing ?: return
        val updatedDrawing: ChartDrawing
        if (drawing.kind == DrawingKind.HORIZONTAL) {
            // Example: press at (100, 50), pointer at (180, 70) converts (100, 70), so only the
            // price of the single anchor changes; its other fields come from the original anchor.
            val horizontalLockedPointer = androidx.compose.ui.geometry.Offset(dragOrigin.x, pointer.y)
            val newAnchor = offsetToAnchorClamped(state, horizontalLockedPointer, snapEnabled) ?: return
            val anchor = drawing.anchors.first()
            updatedDrawing = drawing.copy(anchors = listOf(anchor.copy(price = newAnchor.price)))
        } else if (drawing.kind == DrawingKind.VERTICAL) {
            // The line moves by the horizontal delta from the anchor's current screen x, with y
            // pinned to the press point; an anchor at x=200, press x=100 and pointer x=130 convert
            // x=230.
            val verticalRefX = anchorX(state, drawing, drawing.anchors.first()) ?: return
            val verticalNewPointer = Offset(verticalRefX + pointer.x - dragOrigin.x,dragOrigin.y)
            val newAnchor = offsetToTimeAnchor(state, verticalNewPointer) ?: return
            updatedDrawing = drawing.copy(anchors = listOf(newAnchor))
        } else if (drawing.kind.iconColorArgb != null) {//有图标色的绘图：按首锚点整体平移
            // The result keeps only one anchor: the first anchor shifted by the drag delta,
            // snapped when snapEnabled is on.
            val currentFirstAnchorPointer = anchorOffset(state, drawing, drawing.anchors.first()) ?: return
            val newAnchor = offsetToAnchor(state, currentFirstAnchorPointer + (pointer - dragOrigin), snapEnabled) ?: return
            updatedDrawing = drawing.copy(anchors = listOf(newAnchor))
        } else if (selectedAnchorIndex >= 0) {
            // A handle drag replaces that anchor with the pointer position itself, so the handle
            // jumps to the finger rather than moving by the delta.
            val pos = offsetToAnchor(state, pointer, snapEnabled) ?: return
            updatedDrawing = drawing.copy(anchors = drawing.anchors.mapIndexed { i, a -> if (i == selectedAnchorIndex) pos else a })
        } else {
            // Body drag moves every anchor's screen position by the same delta without snapping.
            // If screen offsets are missing for some anchors, or any anchor fails to convert back,
            // the return inside map leaves dragTo and the preview stays as it was.
            val delta = pointer - dragOrigin
            val base = anchorOffsets(state, drawing)
            if (base.size != drawing.anchors.size) return
            val moved = base.map { offsetToAnchor(state, it + delta, snapToOhlc = false) ?: return }
            updatedDrawing = drawing.copy(anchors = moved)
        }
        // Only the preview changes here; selectedDrawing stays the pre-drag version until
        // finishMeasure compares the two.
        measureDrawing = updatedDrawing
    }

    /** 提交或撤销拖动，抬指事件进入 */
    fun finishMeasure(commit: Boolean): DrawingEdit? {
        // Drag state is cleared whether or not commit is true, so a cancelled drag also drops the
        // preview. A drag ending where it began gives before == after and returns null, adding no
        // undo entry.
        val before = selectedDrawing
        val after = measureDrawing
        selectedDrawing = null
        measureDrawing = null
        return if (commit && before != null && after != null && before != after) {
            DrawingEdit(before, after)
        } else {
            null
        }
    }

    // ═════════════════ 绘图选中拖动 ═════════════════
    // 选中工具模式下，由交互层委托至此做业务。
    /** 选中工具：命中已选中且未锁定的绘图时开始拖动，记下该绘图、命中锚点与按下位置。 */
    fun selectAt(state: ChartSharedState, pointer: Offset, drawings: List<ChartDrawing>, threshold: Float = 10f):Boolean {
        // Returns true only when a drag starts. Only the already-selected, unlocked drawing can be
        // dragged, so it must first be selected by a tap through onTap.
        if (mode != DrawingTool.SELECT) return false
        val same = if (dragging) null else drawings.find { it.id == selectedId && !it.locked }
        if (same == null) return false
        val hit = hitTest(state, listOf(same), pointer,threshold) ?: return false
        // 异周期绘图（水平线除外）禁止选中拖动
        if (state.klineFreq != same.originFreq && same.kind != DrawingKind.HORIZONTAL) return false
        selectedDrawing = same
        measureDrawing = same
        // hit.handle becomes selectedAnchorIndex, which dragTo uses to choose between moving one
        // anchor and translating the whole drawing.
        selectedAnchorIndex = hit.handle
        dragOrigin = pointer
        return true
    }


    /** 命中已选中且未锁定、但属于其他周期（水平线除外）因而不能拖动的绘图时返回该绘图，否则 null。 */
    fun hitDrawing(state: ChartSharedState, pointer: Offset, drawings: List<ChartDrawing>, threshold: Float = 10f): ChartDrawing? {
        // Applies the same mode, dragging, selection and lock checks as selectAt, so a non-null
        // result is exactly a hit that selectAt refuses because of the frequency.
        if (mode != DrawingTool.SELECT) return null
        // 拖动中不命中（与单击选中对称）
        val drawing = (if (dragging) null else drawings.find { it.id == selectedId && !it.locked }) ?: return null
        // 同周期绘图或水平线可直接拖动，不在此报告
        if (state.klineFreq == drawing.originFreq || drawing.kind == DrawingKind.HORIZONTAL) return null
        return if (hitTest(state, listOf(drawing), pointer,threshold) != null) drawing else null
    }

    /** 重置绘图编辑器 */
    fun reset() {
        // Unlike toggleActive, this also clears the drag preview, the drag target and both history
        // stacks; active and persistTool are left unchanged.
        selectedId = null
        anchors = emptyList()
        pendingAnchor = null
        pendingDrawing = null
        anchorsLocked = false
        measureAnchors = emptyList()
        measureDrawing = null
        selectedDrawing = null
        undoStack.clear()
        redoStack.clear()

        mode = DrawingTool.SELECT
    }


    // ═════════════════ 撤销 / 重做：逐笔 before↔after 反向应用 ═════════════════

    /** 记一笔绘图编辑（copy 覆盖改参 / 新增 null→x / 抹除 x→null），清空重做栈 */
    fun recordChange(before: ChartDrawing?, after: ChartDrawing?) {
        // Equal before and after values are not recorded, so a no-op change neither adds history
        // nor clears redo.
        if (before != after) {
            pushUndo(DrawingEdit(before, after))
            redoStack.clear()
        }
    }

    /** 从撤销栈取出一笔待应用（空则 null） */
    fun popUndo(): DrawingEdit? = undoStack.removeLastOrNull()

    /** 压入撤销栈（上限 100 笔，超出丢弃最早一笔） */
    fun pushUndo(edit: DrawingEdit) {
        undoStack += edit
        // Dropping index 0 removes the oldest edit; after the 101st push, 100 entries remain.
        if (undoStack.size > 100) undoStack.removeAt(0)
    }

    /** 从重做栈取出一笔待应用（空则 null） */
    fun popRedo(): DrawingEdit? = redoStack.removeLastOrNull()

    /** 压入重做栈（上限 100 笔） */
    fun pushRedo(edit: DrawingEdit) {
        // Only recordChange clears redo; calling pushUndo directly keeps the remaining redo
        // entries, so a redone edit can return to the undo stack without losing later redos.
        redoStack += edit
        if (redoStack.size > 100) redoStack.removeAt(0)
    }

    /**
     * Only the id differs from the source drawing; every other field is copied as-is.
     */
    fun duplicate(drawing: ChartDrawing) = drawing.copy(id = Uuid.generateV7().toString())

    /**
     * Each back press closes one layer, in priority order: open text box, partial draft,
     * measurement, selection, non-SELECT tool, then the toolbar. The call returns false only when
     * nothing was left to close.
     */
    fun handleBack(): Boolean = when {
        pendingAnchor != null -> { pendingAnchor = null; pendingDrawing = null; true }//关闭文本框状态
        anchors.isNotEmpty() -> { anchors = emptyList(); true }//取消多节点状态
        measureAnchors.isNotEmpty() -> { measureAnchors = emptyList(); true }//取消量价尺状态
        selectedId != null -> { selectedId = null; true }//取消选中
        mode != DrawingTool.SELECT -> { mode = DrawingTool.SELECT; true }//取消绘制型工具
        active -> { active = false; true }//关闭绘图管理
        else -> false
    }
}
