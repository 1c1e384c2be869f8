/*
 * Reconciles locally edited chart drawings with server records. Each drawing record tracks a
 * confirmed revision, at most one pending operation id, a list of older superseded operations and
 * an optional conflict entry. buildLocalRecord stamps each local edit, isMutationAcknowledged
 * screens a server reply, applyMutationResponse folds a reply into one record, and
 * applyRemoteRecords applies a full snapshot. mergeDocuments combines a local and a remote
 * document against their common base. Drawings are compared as JSON from the shared JsonConfig
 * serializer, so encoding and decoding must use that same configuration.
 */
package chan.client.chart.drawing

import app.chan.client.util.JsonConfig

/**
 * True only when both the account and its epoch match, so the same account under another epoch
 * counts as a different identity.
 */
internal fun matchesIdentity(
    state: DrawingSessionState,
    account: String,
    epoch: Long,
): Boolean =
    state.account == account &&
        state.accountEpoch == epoch

/**
 * Returns the live drawings whose JSON differs from the version stored in
 * previous.importedGuestVersions; a drawing with no stored entry always counts as changed, and
 * deleted records are never returned.
 */
internal fun changedDrawings(
    previous: DrawingDocument,
    current: DrawingDocument,
): List<ChartDrawing> =
    current.records
        .filter { it.deleted.not() }
        .map(LocalDrawingRecord::drawing)
        .filter { drawing ->
            previous.importedGuestVersions[drawing.id] != JsonConfig.json.encodeToString(ChartDrawing.serializer(), drawing)
        }

// Applies a full server snapshot to the local document, keeping records that still have pending operations.
internal fun applyRemoteRecords(
    document: DrawingDocument,
    remoteRecords: List<DrawingRemoteRecord>,
): DrawingDocument {
    // Records are keyed by id, so a duplicate would silently overwrite the first entry; it is
    // rejected before any change.
    require(remoteRecords.map(DrawingRemoteRecord::id).distinct().size == remoteRecords.size) { "后台画线 ID 重复" }
    // The snapshot is applied to this copy entry by entry, and any failed check throws, leaving
    // the input document as it was.
    val records = document.records.associateBy { it.drawing.id }.toMutableMap()
    remoteRecords.forEach { remote ->
        require(remote.id.isNotBlank() && remote.revision > 0L) { "后台画线身份或版本不合法" }
        val drawing = remote.takeUnless(DrawingRemoteRecord::deleted)?.let { record ->
            runCatching { JsonConfig.json.decodeFromString(ChartDrawing.serializer(), record.payload) }.getOrNull()
        }
        // A payload that fails to decode becomes null above and fails here, so drawing is non-null
        // for every live entry past this check.
        require(remote.deleted || (drawing?.id == remote.id && isValidDrawing(drawing))) { "后台画线内容不合法" }
        val current = records[remote.id]
        // Equal revisions pass but older ones throw; a local revision of 5 accepts 5 or 6 and
        // rejects 4.
        require(current == null || remote.revision >= current.revision) { "后台画线版本倒退" }
        // A record with a pending local edit is never replaced by the snapshot; the snapshot can
        // only confirm it, advance it or flag a conflict, and an existing conflict is left alone.
        if (current?.pendingOperation != null) {
            if (current.conflict != null) return@forEach
            val sameContent = remote.deleted == current.deleted &&
                (remote.deleted || drawing == current.drawing)
            // True when the remote entry echoes one of this record's superseded operations with
            // the same deleted flag and, if live, a payload that decodes to the same drawing.
            val acknowledgedOldContent = current.superseded.any { operation ->
                operation.operationId == remote.operationId &&
                    operation.deleted == remote.deleted &&
                    (
                        operation.deleted ||
                            runCatching {
                                JsonConfig.json.decodeFromString(
                                    ChartDrawing.serializer(),
                                    operation.payload,
                                )
                            }.getOrNull() == drawing
                        )
            }
            when {
                remote.deleted && current.deleted -> records.remove(remote.id)
                // The server echoes the pending operation with identical content, so the record is
                // confirmed at the server revision and all bookkeeping is cleared.
                remote.operationId == current.pendingOperation && sameContent -> {
                    records[remote.id] = current.copy(
                        revision = remote.revision,
                        pendingOperation = null,
                        conflict = null,
                        superseded = emptyList(),
                    )
                }
                // An older superseded edit has landed: the revision advances and that operation is
                // dropped, while the newer edit stays pending.
                acknowledgedOldContent && !remote.deleted && remote.revision >= current.revision -> {
                    records[remote.id] = current.copy(
                        revision = remote.revision,
                        superseded = current.superseded.filterNot { it.operationId == remote.operationId },
                    )
                }
                // Any other remote change at a new revision becomes a conflict; at an equal
                // revision nothing changes.
                remote.revision != current.revision -> {
                    records[remote.id] = current.copy(conflict = remote)
                }
            }
            return@forEach
        }
        // With nothing pending the server wins: a tombstone removes the record, and a live entry
        // replaces it at the remote revision.
        if (remote.deleted) records.remove(remote.id)
        else drawing?.let { records[remote.id] = LocalDrawingRecord(drawing = it, revision = remote.revision) }
    }
    val remoteIds = remoteRecords.map(DrawingRemoteRecord::id).toSet()
    // A confirmed record (revision above 0, nothing pending) that the snapshot neither lists nor
    // tombstones means the snapshot is incomplete, so the whole apply fails.
    require(
        records.values.none { it.pendingOperation == null && it.revision > 0 && it.drawing.id !in remoteIds },
    ) { "后台快照缺少已确认画线或删除墓碑" }
    // Unlisted records without a pending operation can only have revision 0 or below here, and
    // they are dropped.
    return document.copy(
        records = records.values
            .filterNot { it.pendingOperation == null && it.drawing.id !in remoteIds }
            .sortedBy { it.drawing.id },
    )
}

/**
 * Cases are tried in order, so a reply for the operation stored with a conflict is handled first,
 * whatever its status.
 */
internal fun applyMutationResponse(
    record: LocalDrawingRecord,
    operationId: String,
    response: DrawingMutationResponse,
): LocalDrawingRecord {
    val remote = response.record
    return when {
        record.conflict != null && record.conflictPendingOperation == operationId && remote != null -> {
            record.copy(revision = remote.revision, conflict = remote, conflictPendingOperation = null)
        }
        // The server rejects the edit, but both sides hold the drawing as deleted, so the pending
        // deletion counts as settled.
        response.status == "CONFLICT" && remote != null &&
            remote.deleted && record.deleted -> {
            record.copy(revision = remote.revision, pendingOperation = null, conflict = null)
        }
        response.status == "CONFLICT" -> {
            // A CONFLICT reply without a record is stored as a conflict against a deleted entry at
            // revision 0 with an empty payload and operation id.
            record.copy(conflict = remote ?: DrawingRemoteRecord(record.drawing.id, 0, true, "", ""))
        }
        response.status == "APPLIED" && remote != null -> when {
            // The reply confirms the current pending operation, so pending, conflict and
            // superseded state are all cleared.
            record.pendingOperation == operationId -> {
                record.copy(
                    revision = remote.revision,
                    pendingOperation = null,
                    conflict = null,
                    superseded = emptyList(),
                )
            }
            // A confirmed older operation that deleted a drawing which is live locally becomes a
            // conflict; otherwise the revision advances and that operation leaves superseded.
            remote.deleted && record.deleted.not() -> record.copy(revision = remote.revision, conflict = remote)
            else -> record.copy(
                revision = remote.revision,
                superseded = record.superseded.filterNot { it.operationId == operationId },
            )
        }
        else -> record.copy(conflict = DrawingRemoteRecord(record.drawing.id, 0, true, "", ""))
    }
}

internal fun isMutationAcknowledged(
    mutation: DrawingMutation,
    response: DrawingMutationResponse,
): Boolean {
    val remote = response.record
    // A negative scope revision invalidates the whole reply.
    if (response.scopeRevision?.let { it < 0L } == true) return false
    if (response.status == "CONFLICT" && remote == null) return true
    // Except for the CONFLICT case above, a reply must carry a record for this id at a positive
    // revision; a null record also fails here.
    if (remote?.id != mutation.id || remote.revision <= 0L) return false
    val remoteDrawing = remote.takeUnless(DrawingRemoteRecord::deleted)?.let { record ->
        runCatching { JsonConfig.json.decodeFromString(ChartDrawing.serializer(), record.payload) }.getOrNull()
    }
    if (remote.deleted.not() && (remoteDrawing?.id != remote.id || !isValidDrawing(remoteDrawing))) return false
    // APPLIED must echo the mutation and land exactly one revision above its base, so a
    // baseRevision of 4 requires 5; payloads are compared as strings. Unknown statuses fail.
    return when (response.status) {
        "CONFLICT" -> true
        "APPLIED" ->
            remote.operationId == mutation.operationId &&
                remote.revision == mutation.baseRevision + 1 &&
                remote.deleted == mutation.deleted &&
                (remote.deleted || remote.payload == mutation.payload)
        else -> false
    }
}

internal fun buildLocalRecord(
    record: LocalDrawingRecord?,
    drawing: ChartDrawing,
    deleted: Boolean,
    operationId: String?,
    baseDrawing: ChartDrawing?,
): LocalDrawingRecord {
    // The stored record diverged from the edit's base, so keep it as a conflict.
    val retainedConflict = record?.takeIf { baseDrawing != null && it.drawing != baseDrawing }
    // The diverged stored version becomes a conflict entry with its revision, deleted flag,
    // encoded drawing and pending operation id, which is empty if nothing was pending.
    val retainedRemote = retainedConflict?.let { conflict ->
        DrawingRemoteRecord(
            id = conflict.drawing.id,
            revision = conflict.revision,
            deleted = conflict.deleted,
            payload = if (conflict.deleted) {
                ""
            } else {
                JsonConfig.json.encodeToString(ChartDrawing.serializer(), conflict.drawing)
            },
            operationId = conflict.pendingOperation.orEmpty(),
        )
    }
    // A different pending operation with no conflict is moved into superseded with its content, so
    // a later echo of it can still be recognised; only the newest 32 are kept.
    val superseded = when {
        record?.pendingOperation == null || record.pendingOperation == operationId ||
            record.conflict != null -> record?.superseded.orEmpty()
        else -> (record.superseded + SupersededDrawingOperation(
            operationId = record.pendingOperation!!,
            deleted = record.deleted,
            payload = if (record.deleted) "" else {
                JsonConfig.json.encodeToString(ChartDrawing.serializer(), record.drawing)
            },
        )).takeLast(32)
    }
    // The revision stays at the last confirmed value, or 0 for a new drawing, until the server
    // acknowledges the edit.
    return LocalDrawingRecord(
        drawing = drawing,
        revision = record?.revision ?: 0L,
        deleted = deleted,
        pendingOperation = operationId,
        conflict = retainedRemote ?: record?.conflict,
        conflictPendingOperation = if (retainedRemote != null) retainedConflict?.pendingOperation else record?.conflictPendingOperation,
        superseded = superseded,
    )
}

// Three-way merge of a base, a local and a remote document, keyed by drawing id.
internal fun mergeDocuments(
    base: DrawingDocument,
    local: DrawingDocument,
    remote: DrawingDocument,
    tombstoneMissing: Boolean,
): DrawingDocument {
    val baseRecords = base.records.associateBy { it.drawing.id }
    val localRecords = local.records.associateBy { it.drawing.id }
    val remoteRecords = remote.records.associateBy { it.drawing.id }
    // Every id from the three documents resolves to one record or to null, and null results are
    // dropped by mapNotNull.
    val records = (baseRecords.keys + localRecords.keys + remoteRecords.keys).mapNotNull { id ->
        val baseRecord = baseRecords[id]
        val currentRecord = localRecords[id]
        val updatedRecord = remoteRecords[id]
        when {
            // Only the remote side changed, so its record wins; if the remote has no record, the
            // drawing disappears.
            currentRecord == baseRecord -> updatedRecord
            updatedRecord == baseRecord || currentRecord == updatedRecord -> currentRecord
            // The drawing was removed locally but changed remotely. With tombstoneMissing, the
            // base record is kept as deleted with the remote version attached as a conflict;
            // otherwise the remote record is restored.
            currentRecord == null && updatedRecord != null -> if (tombstoneMissing && baseRecord != null) {
                baseRecord.copy(
                    deleted = true,
                    conflict = DrawingRemoteRecord(
                        id = id,
                        revision = updatedRecord.revision,
                        deleted = updatedRecord.deleted,
                        payload = if (updatedRecord.deleted) {
                            ""
                        } else {
                            JsonConfig.json.encodeToString(ChartDrawing.serializer(), updatedRecord.drawing)
                        },
                        operationId = updatedRecord.pendingOperation.orEmpty(),
                    ),
                    conflictPendingOperation = updatedRecord.pendingOperation,
                )
            } else {
                updatedRecord
            }
            // The drawing was changed locally but is gone remotely. A drawing new since base is
            // kept as is, while one from base keeps its edit and gains a conflict for a deletion
            // at the base revision.
            currentRecord != null && updatedRecord == null -> {
                if (baseRecord == null) {
                    currentRecord
                } else {
                    currentRecord.copy(
                        conflict = DrawingRemoteRecord(id, baseRecord.revision, true, "", ""),
                        conflictPendingOperation = null,
                    )
                }
            }
            // Together with the branches above, this lets the remaining branches treat both
            // records as non-null.
            currentRecord == null || updatedRecord == null -> null
            currentRecord.pendingOperation == updatedRecord.pendingOperation &&
                currentRecord.drawing == updatedRecord.drawing &&
                currentRecord.deleted == updatedRecord.deleted &&
                currentRecord.revision != updatedRecord.revision -> {
                if (currentRecord.revision > updatedRecord.revision) currentRecord else updatedRecord
            }
            // The local side saw the base's pending operation confirmed, while the remote side has
            // since made a newer edit. The local state is replayed onto the remote record as an
            // APPLIED reply for that operation, so applyMutationResponse decides the outcome.
            baseRecord?.pendingOperation != null &&
                currentRecord.pendingOperation == null &&
                currentRecord.revision > baseRecord.revision &&
                updatedRecord.pendingOperation != null -> {
                applyMutationResponse(
                    record = updatedRecord,
                    operationId = baseRecord.pendingOperation!!,
                    response = DrawingMutationResponse(
                        status = "APPLIED",
                        record = DrawingRemoteRecord(
                            id = id,
                            revision = currentRecord.revision,
                            deleted = currentRecord.deleted,
                            payload = if (currentRecord.deleted) {
                                ""
                            } else {
                                JsonConfig.json.encodeToString(ChartDrawing.serializer(), currentRecord.drawing)
                            },
                            operationId = baseRecord.pendingOperation!!,
                        ),
                    ),
                )
            }
            // Neither side has anything pending, so both are confirmed server states and the
            // higher revision wins.
            currentRecord.pendingOperation == null && updatedRecord.pendingOperation == null &&
                currentRecord.revision != updatedRecord.revision -> {
                if (currentRecord.revision > updatedRecord.revision) currentRecord else updatedRecord
            }
            else -> {
                // Any remaining disagreement keeps the local record and attaches the remote
                // version and its pending operation as a conflict.
                currentRecord.copy(
                    conflict = DrawingRemoteRecord(
                        id = id,
                        revision = updatedRecord.revision,
                        deleted = updatedRecord.deleted,
                        payload = if (updatedRecord.deleted) {
                            ""
                        } else {
                            JsonConfig.json.encodeToString(ChartDrawing.serializer(), updatedRecord.drawing)
                        },
                        operationId = updatedRecord.pendingOperation.orEmpty(),
                    ),
                    conflictPendingOperation = updatedRecord.pendingOperation,
                )
            }
        }
    }.sortedBy { it.drawing.id }
    // When both sides hold a guest version for the same drawing, the local entry wins because the
    // right-hand map of + overrides. scopeRevision survives only if the merge left the local
    // records unchanged.
    return local.copy(
        generation = remote.generation,
        records = records,
        importedGuestVersions = remote.importedGuestVersions + local.importedGuestVersions,
        scopeRevision = local.scopeRevision.takeIf { records == local.records.sortedBy { record -> record.drawing.id } },
    )
}
