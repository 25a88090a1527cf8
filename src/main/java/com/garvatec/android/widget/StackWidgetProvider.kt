package com.garvatec.android.widget

/** The clock widget in its stack layout (ClockWidgetSpecs picks the layout by provider). */
class StackWidgetProvider : ResizableClockWidget()
