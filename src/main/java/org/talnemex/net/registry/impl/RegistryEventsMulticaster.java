package org.talnemex.net.registry.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.talnemex.net.exchange.spi.ItemEntry;
import org.talnemex.net.exchange.spi.RegistryEventProcessor;

/**
 * Hands each registry event to every processor added. Copy-on-write: a published list is never
 * modified, so the fire methods read fProcessors without the lock.
 */
public class RegistryEventsMulticaster<K extends Serializable, V extends Serializable> {

	protected List<RegistryEventProcessor<K, V>> fProcessors = new ArrayList<RegistryEventProcessor<K, V>>(5);

	/**
	 * Duplicates are ignored. The list is only replaced when a processor is actually added.
	 */
	public synchronized void addRegistryEventProcessor(RegistryEventProcessor<K, V> aProcessor) {
		if (!fProcessors.contains(aProcessor)) {
			List<RegistryEventProcessor<K, V>> copy = new ArrayList<RegistryEventProcessor<K, V>>(fProcessors);
			copy.add(aProcessor);
			fProcessors = copy;
		}
	}

	public synchronized void removeRegistryEventProcessor(RegistryEventProcessor<K, V> aProcessor) {
		if (fProcessors.contains(aProcessor)) {
			List<RegistryEventProcessor<K, V>> copy = new ArrayList<RegistryEventProcessor<K, V>>(fProcessors);
			copy.remove(aProcessor);
			fProcessors = copy;
		}
	}

	public void fireProcessItemRegistered(ItemEntry<K, V> aEntry) {
		for (RegistryEventProcessor<K, V> processor : fProcessors) {
			processor.processItemRegistered(aEntry);
		}
	}

	public void fireProcessItemUnRegistered(ItemEntry<K, V> aEntry) {
		for (RegistryEventProcessor<K, V> processor : fProcessors) {
			processor.processItemUnregistered(aEntry);
		}
	}

	public void fireProcessItemInvalid(ItemEntry<K, V> aEntry) {
		for (RegistryEventProcessor<K, V> processor : fProcessors) {
			processor.processItemInvalid(aEntry);
		}
	}

	public void fireProcessItemRequest(ItemEntry<K, V> aEntry) {
		for (RegistryEventProcessor<K, V> processor : fProcessors) {
			processor.processItemsRequest(aEntry);
		}
	}
}
