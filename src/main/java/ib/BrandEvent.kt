package ib

/** Posted on the EventBus when a brand menu item has handled the login; LoginActivity closes on it. */
class BrandEvent

/** Receives the actions of the brand menu items LoginActivity shows. */
interface BrandItemListener
