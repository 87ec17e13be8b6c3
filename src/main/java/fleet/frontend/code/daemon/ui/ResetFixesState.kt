package fleet.frontend.code.daemon.ui

// ignores the previous state and resets it to "no problem, no fixes"
private object ResetFixesState: (Pair<Long, List<DaemonFix>>) -> Pair<Long,List<DaemonFix>?>{
  override fun invoke(p1: Pair<Long, List<DaemonFix>>): Pair<Long,List<DaemonFix>?> = -1L to null
}
