package dzx.chan.client.mobile.member

/**
 * 会员权益展示列表。
 */
val benefits: List<MobileMemberBenefit> = listOf(
    MobileMemberBenefit("历史 K 线基础结构标注（笔、线段、中枢）", "✓", "✓", "✓"),
    MobileMemberBenefit("历史 K 线三类买卖点、顶背、底背标注", "—", "✓", "✓"),
    MobileMemberBenefit("实时 K 线完整结构标注", "—", "✓", "✓"),
    MobileMemberBenefit("实时盯盘：自由组合分时与周期图表，实时提醒买卖点", "—", "✓", "✓"),
    MobileMemberBenefit("缠论策略回测", "—", "✓", "✓"),
    MobileMemberBenefit("多级别联动共振面板(桌面/Web)", "—", "✓", "✓"),
    MobileMemberBenefit("自选证券三类买卖点提醒、实时推送", "—", "✓", "✓"),
    MobileMemberBenefit("全市场三类买卖点提醒、实时推送", "—", "—", "✓")
)
