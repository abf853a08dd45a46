package ucd.pacc.main;

/**
 * Which of these a process is decides both the lookup URL and the shape of the server reply in
 * ProcessNameToIdConvertor.
 */
public enum ProcessType {
        /**
         * Application process
         */
        APPLICATION,

        /**
         * Component process
         */
        COMPONENT,

        /**
         * Generic process
         */
        GENERIC,

        /**
         * Application template process
         */
        APPLICATION_TEMPLATE,

        /**
         * Component level template process
         */
        COMPONENT_TEMPLATE,

        /**
         * External Approval process
         */
        EXTERNAL_APPROVAL;


}
