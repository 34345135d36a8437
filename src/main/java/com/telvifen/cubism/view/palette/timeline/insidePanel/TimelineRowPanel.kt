package com.telvifen.cubism.view.palette.timeline.insidePanel

/**
 * A row of the timeline that holds rows under it (a track, an effect, a folder), which the rows
 * under it know as their parent.
 */
interface TimelineRowPanel : ExpandableRowPanel
