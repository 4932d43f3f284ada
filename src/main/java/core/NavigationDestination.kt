package core

/** Where the payment screen goes next. */
interface NavigationDestination
