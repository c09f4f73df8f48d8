/*
 * Callback that navigates to a new-request screen carrying the captured agent's id.
 */
package com.quasatro.joinmyin

class AgentsScreenOpenAgent(
        private val state: AppState, private val agent: Agent
    ) : () -> Unit {

        override fun invoke() {
            state.go(Screen.NewRequest(agentId = agent.id))
        }

    }
