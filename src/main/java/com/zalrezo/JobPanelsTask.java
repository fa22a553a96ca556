/*
 * Holds a Job and the Panels so that invoke() can return the factory job's progress, status, name
 * or label, picked by kind; each call passes the job first.
 */
package com.zalrezo;

public final class JobPanelsTask implements N4.a_2 {
        public final int kind;
        public final Job job;
        public final Panels panels;

        /**
         * The two-argument form fixes kind at 0, the progress case.
         */
        public JobPanelsTask(Job j, Panels p) {
            this.kind = 0;
            this.panels = p;
            this.job = j;
        }

        @Override
        public final Object invoke() {
            switch (this.kind) {
                case 0:
                    return Panels.factoryJobProgress(this.job, this.panels);
                case 1:
                    return Panels.factoryJobStatus(this.job, this.panels);
                case 2:
                    return Panels.factoryJobName(this.job, this.panels);
                // Kind 3 and any value outside 0 to 2 return the factory label.
                default:
                    return Panels.factoryLabel(this.job, this.panels);
            }
        }

        public JobPanelsTask(Job job, Panels panels, int i) {
            this.kind = i;
            this.job = job;
            this.panels = panels;
        }
    }
